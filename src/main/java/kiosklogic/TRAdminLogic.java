package kiosklogic;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import utilities.ServerConnection;

/**
 * Reads and writes the dispenser's cassette inventory on the local server.
 */
public class TRAdminLogic {
    private final ServerConnection serverConnection;

    public TRAdminLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public Inventory getDispenserInventory() {
        JsonObject answer = serverConnection.submitRequest(Json.createObjectBuilder().build(), "getInventory");
        return new Inventory(answer.getJsonArray("cassettes").getValuesAs(JsonObject.class).stream()
                .map(c -> new int[]{c.getInt("denomination"), c.getInt("quantity")}).toArray(int[][]::new));
    }

    /**
     * Row i is {denomination, change, quantity} for cassette i + 1: the change is added to the
     * cassette's quantity, or the quantity is set when the change is -9999.
     */
    public void setDispenserInventory(int[][] rows) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        for (int[] row : rows) {
            array.add(Json.createArrayBuilder().add(row[0]).add(row[1]).add(row[2]));
        }
        serverConnection.submitRequest(Json.createObjectBuilder().add("rows", array).build(), "setInventory");
    }

    /**
     * Denomination and quantity of each cassette, numbered from 1.
     */
    public static class Inventory {
        private final int[][] cassettes;

        public Inventory(int[][] cassettes) {
            this.cassettes = cassettes;
        }

        public int getCassetteCount() {
            return cassettes.length;
        }

        public int getDenomOfCassette(int n) {
            return cassettes[n - 1][0];
        }

        public int getQuantityInCassette(int n) {
            return cassettes[n - 1][1];
        }

        // The value held in all cassettes
        public int sum() {
            int sum = 0;
            for (int[] cassette : cassettes) {
                sum += cassette[0] * cassette[1];
            }
            return sum;
        }
    }
}
