package dalvavel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.fxml.Initializable;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Base of the page controllers. A page leaves through setDestination, which stops the executors the
 * page registered in executorServices.
 */
public abstract class Controller implements Initializable {
    protected String pageID;
    protected WindowProperties windowProperties;
    protected ServerConnection serverConnection;
    protected KioskNode kn;
    protected String homepage;
    protected List<ExecutorService> executorServices = new ArrayList<>();

    public Controller(String pageID, WindowProperties windowProperties, ServerConnection serverConnection, KioskNode kn) {
        this.pageID = pageID;
        this.windowProperties = windowProperties;
        this.serverConnection = serverConnection;
        this.kn = kn;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    // Stops this page's executors and shows the page given, on the FX thread.
    public void setDestination(String pageID) {
        executorServices.forEach(ExecutorService::shutdown);
        Platform.runLater(() -> kn.show(pageID));
    }
}
