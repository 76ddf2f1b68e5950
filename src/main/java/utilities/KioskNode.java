/*
 * Replaces the stage's scene for each page. show resolves /fxml/<pageID>.fxml on the classpath,
 * creates the FXML controllers through a factory that passes the page ID, the window size, the
 * server connection and this node, and sizes the scene from WindowProperties. Controllers move on
 * by calling show again, through Controller.setDestination.
 */
package utilities;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The kiosk's window, showing one page at a time: an FXML file under /fxml with its controller.
 */
public class KioskNode {
    private final Stage stage;
    private final WindowProperties windowProperties;
    private final ServerConnection serverConnection;

    public KioskNode(Stage stage, WindowProperties windowProperties, ServerConnection serverConnection) {
        this.stage = stage;
        this.windowProperties = windowProperties;
        this.serverConnection = serverConnection;
    }

    // Loads /fxml/<pageID>.fxml, building its controller with the page's ID and this node.
    public void show(String pageID) {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Showing page " + pageID);
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/" + pageID + ".fxml"));
        loader.setControllerFactory(type -> {
            try {
                // Every controller class the FXML names needs this public four-argument
                // constructor. Without it, loading fails with an IllegalStateException wrapping
                // the reflection error.
                return type.getConstructor(String.class, WindowProperties.class, ServerConnection.class, KioskNode.class)
                        .newInstance(pageID, windowProperties, serverConnection, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            // A missing FXML resource or a load error surfaces here as UncheckedIOException, and
            // the previous scene stays.
            stage.setScene(new Scene(loader.load(), windowProperties.width, windowProperties.height));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stage.show();
    }
}
