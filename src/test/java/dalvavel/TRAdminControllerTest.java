/*
 * Drives the TRAdmin page in a real JavaFX stage against the Python stub. The page is shown
 * through KioskNode with a null connection, buttons are fired on the FX thread, and the local
 * inventory is read back to check the cassette component's Save path. The other tests follow the
 * online indicator as the stub stops, and check that the log button changes page only while the
 * local server answers.
 */
package dalvavel;

import static dalvavel.StandInServer.onFx;
import static dalvavel.StandInServer.waitUntil;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import kiosklogic.TRAdminLogic;
import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

// MACHINE_TYPE is unset in the tests, so the page shows the F53 component.
class TRAdminControllerTest {
    private Stage stage;

    private Parent showAdminPage() throws Exception {
        stage = onFx(Stage::new);
        onFx(() -> {
            // With a null ServerConnection, the page's server traffic has to come from connections
            // it builds itself, as DispenserComponent does with localhost.
            new KioskNode(stage, new WindowProperties(1280, 800), null).show("TRAdmin");
            return null;
        });
        return stage.getScene().getRoot();
    }

    // Fires the buttons in order, found by selector or, for the keypad and Save, by text.
    private static void press(Parent page, String... buttons) throws Exception {
        onFx(() -> {
            for (String button : buttons) {
                // Each name fires every button matching it, by selector lookup or by equal text,
                // so a digit fires any button labelled with that digit.
                page.lookupAll(".button").stream().filter(node -> node == page.lookup(button) || button.equals(((Button) node).getText()))
                        .forEach(node -> ((Button) node).fire());
            }
            return null;
        });
    }

    @Test
    void setsACassetteThroughTheF53Component() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Parent page = showAdminPage();
            assertEquals(69, ((GridPane) page).getRowConstraints().get(2).getPercentHeight());
            assertTrue(((Pane) page.lookup("#twinDispenserContainer")).getChildren().isEmpty());
            GridPane cassettes = (GridPane) page.lookup("#singleDispenserContainer").lookup("GridPane");
            assertEquals(4, cassettes.getChildren().size());
            assertInstanceOf(DropShadow.class, ((GridPane) page.lookup("#diKeypad")).getChildren().get(0).getEffect());
            // The label fills in asynchronously, so the test polls it instead of reading it once.
            waitUntil(() -> ((Label) page.lookup("#midLbl")).getText().equals("Machine ID: \n8-00001"));

            Button cassette2 = (Button) cassettes.getChildren().get(1);
            // With no cassette selected, both keys leave every button unchanged, because
            // DispenserComponent acts only when selectedCassette >= 0.
            press(page, "#dBtn50", "7");
            assertEquals("$0 x 0", cassette2.getText());
            onFx(() -> {
                cassette2.fire();
                return null;
            });
            // After selecting cassette 2, the first digit replaces the quantity (0 + 1 = 1) and
            // the next extends it (1 * 10 + 5 = 15). Save then sends change 15 - 0 = 15.
            press(page, "#dBtn20", "1", "5", "Save");
            TRAdminLogic.Inventory inventory = new TRAdminLogic(new ServerConnection("localhost", 8000)).getDispenserInventory();
            assertEquals(20, inventory.getDenomOfCassette(2));
            assertEquals(15, inventory.getQuantityInCassette(2));
            // Cassette 1 was never selected, so its row carried a change of 0.
            assertEquals(0, inventory.getQuantityInCassette(1));
            assertEquals("$20 x 15", cassette2.getText());
        }
    }

    @Test
    void indicatorFollowsTheCentralServer() throws Exception {
        try (StandInServer server = new StandInServer()) {
            Parent page = showAdminPage();
            Label onlineLbl = (Label) page.lookup("#onlineLbl");
            // The indicator tracks the central server, and closing the stub process must turn it
            // Offline and red.
            waitUntil(() -> onlineLbl.getText().equals("Online"));
            assertEquals(new Color(0.02, 0.83, 0.01, 1.0), ((Circle) page.lookup("#onlineCircle")).getFill());
            server.close();
            waitUntil(() -> onlineLbl.getText().equals("Offline"));
            assertEquals(Color.RED, ((Circle) page.lookup("#onlineCircle")).getFill());
        }
    }

    @Test
    void logOpensOnlyWhenTheLocalServerAnswers() throws Exception {
        Parent page;
        try (StandInServer server = new StandInServer()) {
            page = showAdminPage();
        }
        // The first stub is closed by now, so this press must leave the same root in place. The
        // half-second sleep gives any page change time to happen.
        press(page, "#elBtn");
        Thread.sleep(500);
        assertEquals(page, stage.getScene().getRoot());
        try (StandInServer server = new StandInServer()) {
            press(page, "#elBtn");
            // Reaching the log page is recognised by a root Label whose text is the page name.
            waitUntil(() -> stage.getScene().getRoot() instanceof Label label && label.getText().equals("TRLog"));
        }
    }
}
