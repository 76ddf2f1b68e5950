package dalvavel.component.dispenser;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

import dalvavel.Controller;
import kiosklogic.TRAdminLogic;
import utilities.ServerConnection;

/**
 * The cassette buttons of the admin page, cassette 1 first, each showing "$denomination x quantity".
 * The clicked cassette takes the denomination and the digits that follow; Save writes the changes
 * to the local server.
 */
public class DispenserComponent {
    @FXML
    private GridPane cassetteGrid;

    private Controller parentController;
    private final TRAdminLogic trAdminLogic = new TRAdminLogic(new ServerConnection("localhost", 8000));
    private int[] denominations, oldQuantities, newQuantities;
    private int selectedCassette;
    private boolean typing;

    // Reads the shown cassettes from the local server, with none selected.
    @FXML
    private void initialize() {
        TRAdminLogic.Inventory inventory = trAdminLogic.getDispenserInventory();
        int count = cassetteGrid.getChildren().size();
        denominations = new int[count];
        oldQuantities = new int[count];
        newQuantities = new int[count];
        selectedCassette = -1;
        for (int i = 0; i < count; i++) {
            denominations[i] = inventory.getDenomOfCassette(i + 1);
            oldQuantities[i] = newQuantities[i] = inventory.getQuantityInCassette(i + 1);
            cassetteGrid.getChildren().get(i).setStyle("");
            showCassette(i);
        }
    }

    private void showCassette(int i) {
        ((Button) cassetteGrid.getChildren().get(i)).setText("$" + denominations[i] + " x " + newQuantities[i]);
    }

    public void setParentController(Controller parentController) {
        this.parentController = parentController;
    }

    // Selects and outlines the clicked cassette; the next digit starts its new quantity.
    @FXML
    private void selectCassette(ActionEvent event) {
        selectedCassette = cassetteGrid.getChildren().indexOf(event.getSource());
        typing = false;
        for (Node button : cassetteGrid.getChildren()) {
            button.setStyle(button == event.getSource() ? "-fx-border-color: #1e90ff; -fx-border-width: 3;" : "");
        }
    }

    public void setSelectedDenomination(int denomination) {
        if (selectedCassette >= 0) {
            denominations[selectedCassette] = denomination;
            showCassette(selectedCassette);
        }
    }

    public void appendToSelectedQuantity(String digit) {
        if (selectedCassette >= 0) {
            newQuantities[selectedCassette] = (typing ? newQuantities[selectedCassette] * 10 : 0) + Integer.parseInt(digit);
            typing = true;
            showCassette(selectedCassette);
        }
    }

    // Writes each cassette as {denomination, new quantity - old quantity, 0}, then reads them back.
    @FXML
    private void save() {
        int[][] rows = new int[denominations.length][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[]{denominations[i], newQuantities[i] - oldQuantities[i], 0};
        }
        trAdminLogic.setDispenserInventory(rows);
        initialize();
    }
}
