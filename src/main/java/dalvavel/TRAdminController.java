/*
 * Builds the kiosk's admin screen. It picks a dispenser panel from the MACHINE_TYPE environment
 * variable, loads it into one of two containers and resizes the master grid to fit. Keypad and
 * denomination presses are then routed to that panel's controller. A scheduled task polls the
 * server every four seconds and paints the online label and circle. The pairing, period, settings,
 * log and return handlers cancel that task before leaving, so they rely on initialize having set
 * connectionChecker.
 */
package dalvavel;

import dalvavel.component.dispenser.DispenserComponent;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import kiosklogic.ElementLogic;
import kiosklogic.KeypadLogic;
import kiosklogic.TRAdminLogic;
import kiosklogic.TRPeriodLogic;
import kiosklogic.TRQRScanLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WebcamUtil;
import utilities.WifiUtil;
import utilities.WindowProperties;

public class TRAdminController extends Controller {

    private int selectedCassette = -1;
    private String lastDigit;

    private int[] lastDenoms;
    @FXML
    private Circle onlineCircle;
    @FXML
    private Label midLbl,versionLbl, onlineLbl;

    private ElementLogic elementLogic;

    @FXML
    private GridPane cassettePane;

    @FXML
    private Button PairBtn, pvBtn, diSubmit, dBtn1, dBtn5, dBtn10, dBtn20, dBtn50, dBtn100, elBtn, returnBtn, settingsBtn, zcBtn, wifiButton;


    @FXML
    private GridPane diKeypad,denGP, masterGrid;


    private KeypadLogic keypadLogic;

    private TRAdminLogic trAdminLogic;

    private TRQRScanLogic trQRScanLogic;

    private TRPeriodLogic trPeriodLogic;

    /**
     * Root node of the loaded dispenser FXML. dispenserController is the controller from the same
     * load, and both stay null until initialize runs.
     */
    private Node dispenserComponent;
    private DispenserComponent dispenserController;
    @FXML
    private Pane singleDispenserContainer, twinDispenserContainer;

    private ScheduledFuture<?> connectionChecker;


    public TRAdminController(String pageID, WindowProperties windowProperties, ServerConnection serverConnection, KioskNode kn) {
        // Hands the superclass a new connection to localhost on port 8000.
        super(pageID, windowProperties, new ServerConnection("localhost", 8000), kn);
        this.elementLogic = new ElementLogic();
        this.homepage = FileHandler.getCurrentSession().getMainPage();

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        this.homepage = FileHandler.getCurrentSession().getMainPage();
        this.keypadLogic = new KeypadLogic();
        trAdminLogic = new TRAdminLogic(serverConnection);
        trQRScanLogic = new TRQRScanLogic(serverConnection);

        // A null or unrecognised MACHINE_TYPE falls through to the final else and loads the F53
        // panel; Objects.equals keeps each comparison null-safe.
        String machineType = System.getenv("MACHINE_TYPE");
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Machine Type: " + machineType);
        if (Objects.equals(machineType, "8")) { //It's a twin dispenser machine.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/TwinDispenserComponent.fxml"));
            try {
                dispenserComponent = loader.load();
            } catch (IOException e) {
                // A missing or broken FXML file is logged, then aborts initialize with an
                // unchecked exception.
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "error loading dispenser component", e);
                throw new RuntimeException(e);
            }
            dispenserController = loader.getController();
            dispenserController.setParentController(this);
            twinDispenserContainer.getChildren().add(dispenserComponent);

            //We replace the percentage height contraint of two rows in the master grid, to take into account the extra height of the twin dispenser component.
            masterGrid.getRowConstraints().get(1).setPercentHeight(32);
            // Rows 1 and 2 together keep 70 percent of the grid in both layouts: 32 + 38 here, and
            // 1 + 69 in the single-panel layout.
            masterGrid.getRowConstraints().get(2).setPercentHeight(38);


            // With pickOnBounds off, only the painted parts of the panel and its container take
            // clicks, so empty areas pass through to nodes beneath.
            dispenserComponent.setPickOnBounds(false);
            twinDispenserContainer.setPickOnBounds(false);
            dispenserComponent.setFocusTraversable(true);
            dispenserComponent.setDisable(false);
            twinDispenserContainer.setDisable(false);

            // Moves the panel to the end of its parent's child list so it draws above its
            // siblings.
            dispenserComponent.toFront();

        }else if (Objects.equals(machineType, "5")) { // Puloon 2 Dispensers
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/Puloon2DispenserComponent.fxml"));
            loadDispenserComponentInMiddle(loader);

        }else if(Objects.equals(machineType, "6")){ // Puloon 4 Dispensers
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/Puloon4DispenserComponent.fxml"));
            loadDispenserComponentInMiddle(loader);
        }else {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/F53DispenserComponent.fxml"));
            loadDispenserComponentInMiddle(loader);
        }




        // cancel(false) lets a check that is already running finish instead of interrupting it.
        PairBtn.setOnAction(event -> {
            connectionChecker.cancel(false);
            setDestination("TRPairing");
        });

        pvBtn.setOnAction(event -> {
            connectionChecker.cancel(false);
            setDestination("TRPeriod");
        });
        settingsBtn.setOnAction(event -> {
            connectionChecker.cancel(false);
            setDestination("TRSettings");
        });

        // The cast is unguarded, so every child of diKeypad must be a Button, or a
        // ClassCastException ends initialize here.
        for (Node i : diKeypad.getChildren()) {
            ((Button) i).setOnAction(this::processKeypadEntry);
        }

        // The first child of denGP is skipped. Any later child that is not a Button throws
        // ClassCastException, which is logged before the loop goes on.
        for (Node i : denGP.getChildren().subList(1, denGP.getChildren().size())) {
            try {
                ((Button) i).setOnAction(this::processDenominationEntry);
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.WARNING, "Invalid denomination entry. Probably a 'normal' error", ex);
            }
        }


        // Shadow failures are logged at INFO and never stop the loop.
        for (Node node : diKeypad.getChildren()) {
            try{
                elementLogic.addShadow(node);
            }
            catch (Exception ex){
                MultiLogger.logException(MultiLoggerLevel.INFO,"Sun Broke, No Shadow", ex);
            }
        }

        //WIFI BUTTON
        if (new WifiUtil().isIwdInstalled()) {
            wifiButton.setVisible(true);
            wifiButton.setOnAction(event -> setDestination("WifiSettings"));
        } else {
            wifiButton.setVisible(false);
        }


        // Log Button
        elBtn.setOnAction(actionEvent -> viewLog());
        // Focus traversal is off for the log and return buttons, so keyboard focus skips them.
        elBtn.setFocusTraversable(false);
        // Return Button
        returnBtn.setOnAction(actionEvent -> {
            connectionChecker.cancel(false);
            setDestination(FileHandler.getCurrentSession().getMainPage());
        });
        returnBtn.setFocusTraversable(false);
        // Shows the machine ID from index 10 on, so a 12-character ID shows only its last two
        // characters. An ID shorter than 10 throws StringIndexOutOfBoundsException inside the
        // posted runnable.
        Platform.runLater(()-> midLbl.setText("Machine ID: \n" + FileHandler.getCurrentSession().getMachineId().substring(10)));
        Platform.runLater(()-> versionLbl.setText("Version " + FileHandler.getAppVersion()));
        

        // The first check runs at once, then every 4 seconds. The navigation handlers cancel it
        // through this future, and setDestination shuts its pool down.
        ScheduledExecutorService connectionPool = Executors.newScheduledThreadPool(2);
        executorServices.add(connectionPool);
        connectionChecker = connectionPool.scheduleAtFixedRate(checkConnection, 0, 4, TimeUnit.SECONDS);
        // Webcam status is reported on a separate plain thread that is not added to
        // executorServices.
        new Thread(()-> new WebcamUtil().reportWebcamStatus()).start();
    }

    /**
     * Used by every single-panel layout. It loads the FXML, wires the panel to this controller and
     * places it in singleDispenserContainer at a minimum width of 360. Row 2 then gets almost all
     * of the 70 percent that rows 1 and 2 share.
     */
    private void loadDispenserComponentInMiddle(FXMLLoader loader){
        try {
            dispenserComponent = loader.load();
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "error loading dispenser component", e);
            throw new RuntimeException(e);
        }
        dispenserController = loader.getController();
        dispenserController.setParentController(this);
        singleDispenserContainer.getChildren().add(dispenserComponent);
        singleDispenserContainer.setMinWidth(360);
        masterGrid.getRowConstraints().get(1).setPercentHeight(1);
        masterGrid.getRowConstraints().get(2).setPercentHeight(69);
    }
    /**
     * Forwards the pressed key's label text, not a parsed number, so the panel's controller
     * decides how digits accumulate.
     */
    private void processKeypadEntry(ActionEvent actionEvent){
        String digit = ((Button) actionEvent.getSource()).getText();
        dispenserController.appendToSelectedQuantity(digit);
    }

    /**
     * The denomination comes from the button's accessible text, not its label. A missing or
     * non-numeric value makes Integer.parseInt throw NumberFormatException inside the handler.
     */
    private void processDenominationEntry(ActionEvent actionEvent){
        String denom = ((Button) actionEvent.getSource()).getAccessibleText();
        dispenserController.setSelectedDenomination(Integer.parseInt(denom));
    }


    /**
     * Runs on a pool thread, so each UI change is posted with Platform.runLater. A ping that
     * throws is logged and treated as offline.
     */
    private Runnable checkConnection = () -> {
        boolean ping = false;
        try {
            ping = new ServerConnection().ping();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Can't resolve server.example", e);
        }
        if (ping) {
            // When the server answers, three fixed ATM_MACHINE_ID values, compared ignoring case,
            // show Unregistered in yellow. Any other value, including an unset variable, shows
            // Online in green.
            if ("88888-001-8-00000".equalsIgnoreCase(System.getenv("ATM_MACHINE_ID")) || "88888-000-8-00000".equalsIgnoreCase(System.getenv("ATM_MACHINE_ID")) || "88888-000-8-00376".equalsIgnoreCase(System.getenv("ATM_MACHINE_ID"))) {
                Platform.runLater(() -> onlineLbl.setText("Unregistered"));
                Platform.runLater(() -> onlineCircle.setFill(Color.YELLOW));
            } else {
                Platform.runLater(() -> onlineLbl.setText("Online"));
                Platform.runLater(() -> onlineCircle.setFill(new Color(0.02, 0.83, 0.01, 1.0)));
            }
        } else {
            Platform.runLater(() -> onlineLbl.setText("Offline"));
            Platform.runLater(() -> onlineCircle.setFill(Color.RED));
        }
    };




    // Strip a signifier from a summary number within one of the ops text fields
    private String stripSignifier(String readout) {
        StringBuilder sb = new StringBuilder("");
        boolean eos = false;
        if (!readout.contains("x"))
            eos = true;
        for (char c : readout.toCharArray()) {
            if (eos && c != ' ')
                sb.append(c);
            if (c == 'x')
                eos = true;
        }
        return (sb.toString());
    }

    private int getDen(String dOpt) {
        StringBuilder sb = new StringBuilder("");
        for (char c : dOpt.toCharArray()) {
            if (c >= '0' && c <= '9')
                sb.append(c);
        }
        return (Integer.parseInt(sb.toString()));
    }

    /**
     * Pings the local server on port 8000 with pingOld and opens the log page only if it answers.
     * Otherwise nothing visible happens and only a thrown exception is logged.
     */
    private void viewLog() {
        boolean ping = false;
        try {
            ping = new ServerConnection("localhost", 8000).pingOld();
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to ping server for logs", ex);
        }

        if (ping) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Viewing log...");

            connectionChecker.cancel(false);
            setDestination("TRLog");
        }
    }

    private void logBalance() {
        TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();
        trQRScanLogic.logEvent("BALANCE", "$" + inv.sum(), "", "");
    }

}
