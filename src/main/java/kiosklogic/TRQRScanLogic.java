/*
 * Builds one JSON event from a redemption code, its amount text, a status and a message, and POSTs
 * it to the local server's logEvent endpoint. The four-argument form sends a valueRejected of 0.
 */
package kiosklogic;

import javax.json.Json;
import javax.json.JsonObject;

import utilities.ServerConnection;

/**
 * Records redemption events (paid, partial, balance) on the local server.
 */
public class TRQRScanLogic {
    private final ServerConnection serverConnection;

    public TRQRScanLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public void logEvent(String code, String amount, String status, String message) {
        logEvent(code, amount, status, message, 0);
    }

    public void logEvent(String code, String amount, String status, String message, int valueRejected) {
        JsonObject event = Json.createObjectBuilder().add("code", code).add("amount", amount).add("status", status)
                .add("message", message).add("valueRejected", valueRejected).build();
        // submitRequest throws unchecked on no answer or a status other than 200, so a failed log
        // stops the caller.
        serverConnection.submitRequest(event, "logEvent");
    }
}
