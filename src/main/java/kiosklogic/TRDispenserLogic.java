package kiosklogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import javax.json.Json;
import javax.json.JsonObject;

import utilities.ServerConnection;
import utilities.dispensers.DispenseResult;

/**
 * Allocates bills to the cassettes and has the dispenser, through the local server, pay them out.
 */
public class TRDispenserLogic {
    private final ServerConnection serverConnection;

    // Asks the local server for its dispenser; throws when there is none.
    public TRDispenserLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        serverConnection.submitRequest(Json.createObjectBuilder().build(), "dispenser");
    }

    public static Allocation allocateBillsToDispense(TRAdminLogic.Inventory inventory, int value) {
        return allocate(inventory, value, Integer.MAX_VALUE);
    }

    // Leaves out the cassettes of the inventory's largest denomination.
    public static Allocation allocateSmallBillsOnly(TRAdminLogic.Inventory inventory, int value) {
        return allocate(inventory, value, IntStream.rangeClosed(1, inventory.getCassetteCount()).map(inventory::getDenomOfCassette).max().orElse(0));
    }

    // Largest bills first, from cassettes of denominations below the limit, none giving more than it holds.
    private static Allocation allocate(TRAdminLogic.Inventory inventory, int value, int limit) {
        int[] bills = new int[inventory.getCassetteCount()];
        int remaining = value;
        for (int i : IntStream.range(0, bills.length).boxed().sorted(Comparator.comparingInt(i -> -inventory.getDenomOfCassette(i + 1))).toList()) {
            int denomination = inventory.getDenomOfCassette(i + 1);
            if (denomination > 0 && denomination < limit) {
                bills[i] = Math.min(inventory.getQuantityInCassette(i + 1), remaining / denomination);
                remaining -= bills[i] * denomination;
            }
        }
        return new Allocation(bills, remaining == 0);
    }

    /**
     * Dispenses bills[i] from cassette i + 1 and returns what each cassette did. The spinner shows
     * while the dispenser works, then the instruction and the continue button.
     */
    public List<DispenseResult> dispenseBills(int[] bills, Label redemptionLbl, Button continueButton, Label instructionLbl, ProgressIndicator progressSpinner) {
        Platform.runLater(() -> progressSpinner.setVisible(true));
        JsonObject answer = serverConnection.submitRequest(Json.createObjectBuilder().add("bills", Json.createArrayBuilder(IntStream.of(bills).boxed().toList())).build(), "dispense");
        List<DispenseResult> results = new ArrayList<>();
        for (JsonObject result : answer.getJsonArray("results").getValuesAs(JsonObject.class)) {
            results.add(new DispenseResult(DispenseResult.Status.valueOf(result.getString("status")), result.getInt("dispensed"), result.getInt("rejected")));
        }
        Platform.runLater(() -> {
            progressSpinner.setVisible(false);
            instructionLbl.setVisible(true);
            continueButton.setVisible(true);
        });
        return results;
    }

    /**
     * Bills per cassette, index i for cassette i + 1, and whether they add up to the value.
     */
    public static class Allocation {
        private final int[] bills;
        private final boolean fullValue;

        Allocation(int[] bills, boolean fullValue) {
            this.bills = bills;
            this.fullValue = fullValue;
        }

        public int[] getBills() {
            return bills;
        }

        public boolean fullValueIsDispensable() {
            return fullValue;
        }
    }
}
