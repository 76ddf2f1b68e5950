/*
 * Runs one cash payout. initialize negotiates with the bill dispenser, shows the validated ticket
 * value and schedules dispense one second later on the dispenserFeed pool. dispense picks a bill
 * allocation from the current inventory, drives the dispenser, and reports the inventory change
 * and the rejected bills. It then either registers a partial redemption with an error popup or
 * logs every code as paid. After that, even when an exception was caught, it schedules
 * returnToLanding six seconds later, which hides any popup and goes to the main page.
 */
package dalvavel;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import javax.json.JsonObject;

import kiosklogic.TRAdminLogic;
import kiosklogic.TRDispenserLogic;
import kiosklogic.TRQRScanLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.ValidationResult;
import utilities.WindowProperties;
import utilities.dispensers.DispenseResult;
import utilities.requests.FinishCodeRequest;
import utilities.requests.RegisterPartialRedemptionRequest;

public class TRDispenserController extends Controller {
    @FXML
    private Label redemptionLbl;
    @FXML
    private Label sgkLabel;

    private TRAdminLogic trAdminLogic;
    private TRDispenserLogic trDispenserLogic = null;
    private TRQRScanLogic trqrScanLogic;
    private ScheduledExecutorService autoReturn;
    private ScheduledExecutorService dispenserFeed;
    /**
     * Ticket value in dollars, as the labels show it. It is null until initialize copies it from
     * the validation result, and dispense reads it.
     */
    private Integer fiatValueToDispense;

    @FXML
    private ProgressIndicator progressSpinner;

    @FXML
    private Button continueButton;

    @FXML
    private Label instructionLbl;

    /**
     * Popup handle. The partial-redemption task writes it on the FX thread, and returnToLanding
     * reads it to hide the popup.
     */
    Dialog<String> dialog;


    public TRDispenserController(String pageID, WindowProperties windowProperties, ServerConnection serverConnection, KioskNode kn) {
        super(pageID, windowProperties, new ServerConnection("localhost", 8000), kn);
        this.fiatValueToDispense = null;
    }

    /**
     * Rounding only affects the label: with payoutRounding on, integer division turns 23 into 20
     * and leaves 25 as 25. dispense still pays the unrounded value.
     */
    private void updateRedemptionLabel(int dollars) {
        if (FileHandler.getCurrentSession().payoutRounding) {
            dollars = dollars / 5 * 5;
        }
        final int finalDollars = dollars;
        Platform.runLater(() -> redemptionLbl.setText("Collect your $" + finalDollars));
    }

    /**
     * Posts the remaining amount to the local server, logs a PARTIAL event for each code, then
     * shows an error dialog. With initial 100 and amountRemaining 40, each event reads $60/$100,
     * and every code is logged with these same totals rather than its own amount.
     */
    public void registerPartialRedemption(List<String> codes, int amountRemaining, int initial, int valueRejected) {
        RegisterPartialRedemptionRequest req;
        if (codes.size() == 1) {
            req = new RegisterPartialRedemptionRequest(codes.get(0), amountRemaining);
            trqrScanLogic.logEvent(codes.get(0), "$" + initial, "PARTIAL", "$" + (initial - amountRemaining) + "/$" + initial, valueRejected);
        } else {
            req = new RegisterPartialRedemptionRequest(codes, amountRemaining);
            for(String code : codes){
                trqrScanLogic.logEvent(code, "$" + initial, "PARTIAL", "$" + (initial - amountRemaining) + "/$" + initial, valueRejected);

            }
        }

        // The submit is not wrapped in a try, so any exception from it reaches the caller, which
        // for dispense is its catch block. In that case the popup is never scheduled.
        serverConnection = new ServerConnection("localhost", 8000);
        serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        MultiLogger.log(MultiLoggerLevel.WARNING, "Starting Popup Partial Redemption");

        // The dialog must be built on the FX thread, so this task, run on dispenserFeed, only
        // posts that work with runLater. The log line after scheduling can therefore appear before
        // the dialog exists.
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "in popup TASK,");
                MultiLogger.log(MultiLoggerLevel.DEBUG, "Application Thread? " + Platform.isFxApplicationThread());
                Platform.runLater(() -> {
                    MultiLogger.log(MultiLoggerLevel.DEBUG, "in popup runLater,");
                    MultiLogger.log(MultiLoggerLevel.DEBUG, "Application Thread? " + Platform.isFxApplicationThread());
                    ButtonType okButtonType = new ButtonType("I UNDERSTAND", ButtonBar.ButtonData.OK_DONE);
                    dialog = new Dialog<>();
                    dialog.setHeaderText("ERROR - PLEASE KEEP TICKET AND TRY AGAIN");
                    dialog.setContentText("An error was encountered while redeeming your ticket. Please try again. If error keeps happening, keep ticket and come back later.");
                    dialog.getDialogPane().getButtonTypes().add(okButtonType);
                    dialog.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 3;");

                    final Button btOk = (Button) dialog.getDialogPane().lookupButton(okButtonType);

                    btOk.setDisable(false);
                    // show rather than showAndWait, so nothing blocks; the dialog stays up until
                    // the user presses the button or returnToLanding hides it.
                    dialog.show();
                });

                return 1;
            }
        };
        dispenserFeed.schedule(task, 0, TimeUnit.SECONDS);
        MultiLogger.log(MultiLoggerLevel.WARNING, "Finished Popup Partial Redemption");

    }


    /**
     * If the request throws, serverResponse stays null and the log line reports null.
     */
    public void finishCode(String code) {
        JsonObject serverResponse = null;
        FinishCodeRequest req = new FinishCodeRequest(code);
        serverConnection = new ServerConnection("localhost", 8000);
        try {
            serverResponse = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to finish code", ex);
        }
        MultiLogger.log(MultiLoggerLevel.INFO, "FINISHED CODE - " + serverResponse);
    }

    /**
     * Runs on the autoReturn thread. Only the hide is posted to the FX thread, while
     * setDestination is called directly from here.
     */
    private Runnable returnToLanding = () -> {
        if (dialog != null) {
            Platform.runLater(() -> dialog.hide());
        }
        setDestination(FileHandler.getCurrentSession().getMainPage());
    };

    private Runnable dispense = () -> {
        try {
            TRAdminLogic.Inventory inventory = trAdminLogic.getDispenserInventory();
            // The small-bills allocation is always computed, but it is used only when
            // smallBillsPreference is on and it can cover the full value.
            TRDispenserLogic.Allocation smallBillsAlloc = TRDispenserLogic.allocateSmallBillsOnly(inventory, fiatValueToDispense);
            TRDispenserLogic.Allocation allocation;

            if (FileHandler.getCurrentSession().smallBillsPreference && smallBillsAlloc.fullValueIsDispensable()) {
                allocation = smallBillsAlloc;
            } else {
                allocation = TRDispenserLogic.allocateBillsToDispense(inventory, fiatValueToDispense);
            }

            List<DispenseResult> dispenseResults = trDispenserLogic.dispenseBills(allocation.getBills(), redemptionLbl, continueButton, instructionLbl, progressSpinner);
            int valueDispensed = 0;
            int valueRejected = 0;
            // One row per dispense result: denomination, count change and an extra quantity.
            // Result i is taken to belong to cassette i + 1.
            int[][] inventory_reduction = new int[dispenseResults.size()][3];
            int[] rejectedBills = new int[dispenseResults.size()];
            int i = 0;
            for (DispenseResult d : dispenseResults) {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "Dispense Result " + d.toString());
                inventory_reduction[i][0] = inventory.getDenomOfCassette(i + 1);

                // An ERROR result with no bills dispensed or rejected is recorded as -9999, with
                // the cassette's current quantity in the third column. Otherwise the change is
                // minus dispensed plus rejected, so 3 dispensed and 1 rejected give -4 and 0.
                if (d.getStatus().equals(DispenseResult.Status.ERROR) && d.getBillsDispensed() == 0 && d.getBillsRejected() == 0) { //special case for dispenser collapse.
                    inventory_reduction[i][1] = -9999;
                    inventory_reduction[i][2] = inventory.getQuantityInCassette(i + 1) - (d.getBillsDispensed() + d.getBillsRejected());
                } else {
                    inventory_reduction[i][1] = -(d.getBillsDispensed() + d.getBillsRejected());
                    inventory_reduction[i][2] = 0;
                }

                rejectedBills[i] = d.getBillsRejected();

                // Values use the cassette's denomination: from a 20 cassette, 3 dispensed and 1
                // rejected add 60 to valueDispensed and 20 to valueRejected.
                valueDispensed += inventory.getDenomOfCassette(i + 1) * d.getBillsDispensed();
                valueRejected += inventory.getDenomOfCassette(i + 1) * d.getBillsRejected();

                i++;
            }

            // Rejected bills do not count as paid. A 100 ticket with 60 dispensed leaves 40 and
            // takes the partial branch; zero or less logs every code as PAID with its own amount.
            int amountRemaining = fiatValueToDispense - valueDispensed;
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Inventory reduction" + Arrays.deepToString(inventory_reduction));
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Rejected bills: " + Arrays.toString(rejectedBills));
            // Inventory is updated before the outcome is reported, so the counts change even if
            // reporting later throws.
            trAdminLogic.setDispenserInventory(inventory_reduction);
            registerRejectedBills(rejectedBills);

            if (amountRemaining > 0) {
                registerPartialRedemption(FileHandler.getCurrentSession().getRedemptionCodes(), amountRemaining, fiatValueToDispense, valueRejected);
            } else {
                for (int j = 0; j < FileHandler.getCurrentSession().getRedemptionCodes().size(); j++) {
                    trqrScanLogic.logEvent(FileHandler.getCurrentSession().getRedemptionCodes().get(j), "$" + FileHandler.getCurrentSession().getRedemptionAmounts().get(j), "PAID", "Success", valueRejected);
                }
            }

        } catch (Exception ex) {
            // Any exception from allocation, dispensing or reporting ends up here, so the return
            // below is still scheduled.
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Error during dispense", ex);
        }


        // Six seconds after the payout attempt, the screen returns to the main page whether or not
        // the full value was paid.
        autoReturn.schedule(returnToLanding, 6, TimeUnit.SECONDS);
    };

    /**
     * Keeps a running per-cassette total in TMS. Arrays of equal length are summed element by
     * element, so [1,0,2] plus [0,1,0] gives [1,1,2]; a length mismatch replaces the old totals
     * with the new counts.
     */
    private void registerRejectedBills(int[] rejectedBills) {
        TMS tms = TMS.getInstance();
        int[] oldBills = tms.getRejectedBills();
        if (oldBills.length != rejectedBills.length) {
            tms.setRejectedBills(rejectedBills);
        } else {
            tms.setRejectedBills(IntStream.range(0, rejectedBills.length).map(i -> rejectedBills[i] + oldBills[i]).toArray());
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        this.setHomepage(FileHandler.getCurrentSession().getMainPage());
        serverConnection = new ServerConnection("localhost", 8000);
        trAdminLogic = new TRAdminLogic(serverConnection);
        trqrScanLogic = new TRQRScanLogic(serverConnection);

        // Negotiation runs only while no dispenser logic exists. On failure an error alert blocks
        // in showAndWait, and closing it goes to Landing in stealth mode or to TRLanding
        // otherwise. initialize then carries on and still schedules dispense.
        if (trDispenserLogic == null) {
            try {
                /**
                 * Device negotiation
                 */
                trDispenserLogic = new TRDispenserLogic(serverConnection);
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Cannot create Dispenser Object. Displaying popup", e);
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setHeaderText("No Dispenser Found");
                alert.setContentText("Unable to connect to bill dispenser. Please double check that the power and data cables are fully inserted");
                alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 3;");
                alert.setOnCloseRequest(event -> {
                    if(FileHandler.getCurrentSession().isStealthMode()) {
                        setDestination("Landing");
                    }else{
                        setDestination("TRLanding");
                    }

                });
                alert.showAndWait();


                //TODO: Create More Intelligent Recovery from Error
            }
        }
        // The continue button, instruction label and spinner start hidden; dispense hands them to
        // the dispenser logic.
        continueButton.setVisible(false);
        instructionLbl.setVisible(false);
        progressSpinner.setVisible(false);

        if(FileHandler.isStrongDebrand()){
            sgkLabel.setVisible(false);
        }

        ValidationResult validationResult = FileHandler.getCurrentSession().getValidationResult();
        this.fiatValueToDispense = validationResult.getValue();
        updateRedemptionLabel(fiatValueToDispense);
        // With two threads, the popup task scheduled from inside dispense can run while dispense
        // still holds the other thread.
        dispenserFeed = Executors.newScheduledThreadPool(2);
        autoReturn = Executors.newSingleThreadScheduledExecutor();
        executorServices.add(dispenserFeed);
        executorServices.add(autoReturn);

        // Starts the payout one second after the page is set up.
        dispenserFeed.schedule(dispense, 1, TimeUnit.SECONDS);
    }
}
