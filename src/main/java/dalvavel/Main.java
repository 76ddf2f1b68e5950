package dalvavel;

import javafx.application.Application;
import javafx.stage.Stage;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Starts the kiosk on the page named by the first argument, else on the session's main page.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) {
        String page = getParameters().getRaw().isEmpty() ? FileHandler.getCurrentSession().getMainPage() : getParameters().getRaw().get(0);
        new KioskNode(stage, new WindowProperties(1280, 800), new ServerConnection("localhost", 8000)).show(page);
    }

    // The pages' scheduler threads are not daemons, so closing the window ends the JVM here.
    @Override
    public void stop() {
        System.exit(0);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
