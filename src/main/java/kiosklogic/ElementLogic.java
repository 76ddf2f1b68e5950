package kiosklogic;

import javafx.scene.Node;
import javafx.scene.effect.DropShadow;

/**
 * Styling shared by the pages' elements.
 */
public class ElementLogic {

    // Gives the node a drop shadow and returns it.
    public Node addShadow(Node node) {
        node.setEffect(new DropShadow());
        return node;
    }
}
