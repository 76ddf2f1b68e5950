package utilities;

/**
 * Size of the kiosk window.
 */
public class WindowProperties {
    public final int width;
    public final int height;

    public WindowProperties(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
