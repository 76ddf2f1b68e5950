package utilities;

import java.io.File;

/**
 * Tells whether the iwd WiFi daemon's client is installed.
 */
public class WifiUtil {

    // iwd is installed when iwctl is found on the PATH.
    public boolean isIwdInstalled() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, "iwctl").canExecute()) {
                return true;
            }
        }
        return false;
    }
}
