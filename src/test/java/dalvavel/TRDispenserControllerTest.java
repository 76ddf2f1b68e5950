/*
 * Runs the TRDispenser payout page end to end against the Python stub, which prints each request
 * it receives. openPayoutPage writes a known three-cassette inventory. Each test then waits for
 * the page's requests and checks the printed lines, the inventory read back, TMS's rejected
 * counts, the alerts and the page shown afterwards. The codes and amounts come from the shared
 * session.json, and flags changed on the cached Session are reset in finally.
 */
package dalvavel;

import static dalvavel.StandInServer.onFx;
import static dalvavel.StandInServer.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import kiosklogic.TRAdminLogic;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WindowProperties;

// session.json asks $62 for TKT-1001 ($40) and TKT-1002 ($22).
class TRDispenserControllerTest {
    private final TRAdminLogic local = new TRAdminLogic(new ServerConnection("localhost", 8000));
    private Stage stage;

    // Puts 5 x $20, 4 x $5 and 10 x $1 in cassettes 1 to 3, then opens the page.
    private void openPayoutPage() throws Exception {
        // Rows are {denomination, change, quantity}, so 5, 4 and 10 are added to the first three
        // cassettes' counts.
        local.setDispenserInventory(new int[][]{{20, 5, 0}, {5, 4, 0}, {1, 10, 0}});
        stage = onFx(Stage::new);
        // runLater, since the page may hold the FX thread with its alert
        Platform.runLater(() -> new KioskNode(stage, new WindowProperties(1280, 800), null).show("TRDispenser"));
    }

    private void assertQuantities(int... quantities) {
        for (int n = 1; n <= 3; n++) {
            assertEquals(quantities[n - 1], local.getDispenserInventory().getQuantityInCassette(n));
        }
    }

    // The admin page is known by its root's ID, the plain pages by their text
    private boolean showing(String page) {
        Parent root = stage.getScene() == null ? null : stage.getScene().getRoot();
        return root != null && (page.equals(root.getId()) || root instanceof Label label && page.equals(label.getText()));
    }

    private static DialogPane dialog(String header) {
        try {
            // Searches every showing window on the FX thread for a dialog pane with this header,
            // and gives null when none is up.
            return onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(window -> window.getScene().getRoot())
                    .filter(root -> root instanceof DialogPane pane && header.equals(pane.getHeaderText()))
                    .map(DialogPane.class::cast).findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void paysTheFullValueAndReturnsToTheMainPage() throws Exception {
        // The Session is cached for the JVM, so this flag would leak into later tests without the
        // reset in finally.
        FileHandler.getCurrentSession().payoutRounding = true;
        try (StandInServer server = new StandInServer()) {
            openPayoutPage();
            // Two PAID lines means one per code.
            waitUntil(() -> server.requests("PAID").size() == 2);
            assertEquals("Collect your $60", ((Label) stage.getScene().getRoot().lookup("#redemptionLbl")).getText());
            assertEquals(1, server.requests("dispense {\"bills\": [3, 0, 2, 0,").size());
            // Largest bills first splits $62 as 20 x 3 = 60 with 2 left, 0 x $5, and 2 x $1. That
            // takes cassettes 1 to 3 from 5, 4, 10 to 2, 4, 8.
            assertQuantities(2, 4, 8);
            assertEquals(1, server.requests("\"TKT-1002\", \"amount\": \"$22\", \"status\": \"PAID\"").size());
            // A payout of the full value sends no partial-redemption request.
            assertTrue(server.requests("registerPartialRedemption").isEmpty());
            waitUntil(() -> showing("masterGrid"));
        } finally {
            FileHandler.getCurrentSession().payoutRounding = false;
        }
    }

    @Test
    void rejectedBillsMakeAPartialRedemption() throws Exception {
        TMS.getInstance().setRejectedBills(new int[]{0, 0, 0, 0, 0, 0, 0, 1});
        // With --reject 1, each cassette that dispensed reports one rejected bill. Here that is
        // cassettes 1 and 3, worth 20 + 1 = 21.
        try (StandInServer server = new StandInServer("--reject", "1")) {
            openPayoutPage();
            waitUntil(() -> !server.requests("registerPartialRedemption").isEmpty());
            // One $20 and one $1 rejected: $41 paid, $21 remains
            assertEquals(List.of("POST registerPartialRedemption {\"amountRemaining\": 21, \"codes\": [\"TKT-1001\", \"TKT-1002\"]}"),
                    server.requests("registerPartialRedemption"));
            // Both codes are logged PARTIAL with the same totals. Since several codes were paid
            // together, the request above uses the codes-list form.
            assertEquals(2, server.requests("\"PARTIAL\", \"message\": \"$41/$62\", \"valueRejected\": 21").size());
            // Rejected bills still leave their cassettes, so the counts match the full-payout
            // test.
            assertQuantities(2, 4, 8);
            // TMS is one process-wide instance. The payout adds one to indices 0 and 2, while the
            // preset 1 at index 7 stays.
            assertArrayEquals(new int[]{1, 0, 1, 0, 0, 0, 0, 1}, TMS.getInstance().getRejectedBills());
            String header = "ERROR - PLEASE KEEP TICKET AND TRY AGAIN";
            waitUntil(() -> dialog(header) != null);
            // The error alert must first appear and then close by itself before the main page
            // returns.
            waitUntil(() -> showing("masterGrid") && dialog(header) == null);
        }
    }

    @Test
    void aJammedCassetteKeepsItsCount() throws Exception {
        try (StandInServer server = new StandInServer("--jam")) {
            openPayoutPage();
            waitUntil(() -> !server.requests("registerPartialRedemption").isEmpty());
            // The second setInventory line is the page's. Change -9999 sets each quantity to the
            // third field, the counts from before the payout, so the reads give 5, 4 and 10 again.
            assertTrue(server.requests("setInventory").get(1).contains("[[20, -9999, 5], [5, -9999, 4], [1, -9999, 10]"));
            assertQuantities(5, 4, 10);
        }
    }

    @Test
    void withNoDispenserTheAlertLeadsToTRLanding() throws Exception {
        try (StandInServer server = new StandInServer("--no-dispenser")) {
            openPayoutPage();
            // TRDispenserLogic's constructor throws when the dispenser request fails, and the test
            // expects the page to answer with this alert and to move to TRLanding on OK.
            waitUntil(() -> dialog("No Dispenser Found") != null);
            DialogPane alert = dialog("No Dispenser Found");
            onFx(() -> {
                ((Button) alert.lookupButton(ButtonType.OK)).fire();
                return null;
            });
            waitUntil(() -> showing("TRLanding"));
        }
    }

    @Test
    void finishCodeReachesTheLocalServer() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // Window, connection and node are all null, so finishCode must reach the local server
            // through a connection of its own.
            new TRDispenserController("TRDispenser", null, null, null).finishCode("TKT-1001");
            assertEquals(List.of("POST finishCode {\"code\": \"TKT-1001\"}"), server.requests("finishCode"));
        }
    }
}
