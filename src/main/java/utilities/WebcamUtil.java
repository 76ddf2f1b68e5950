/*
 * Lists the /dev entries whose names start with video and logs the first at INFO, or logs a
 * WARNING when there are none.
 */
package utilities;

import java.io.File;

/**
 * Reports whether a webcam (a /dev/video* device) is there.
 */
public class WebcamUtil {

    public void reportWebcamStatus() {
        // list returns null when /dev cannot be read, which counts as no webcam.
        String[] devices = new File("/dev").list((dir, name) -> name.startsWith("video"));
        if (devices != null && devices.length > 0) {
            MultiLogger.log(MultiLoggerLevel.INFO, "Webcam found: /dev/" + devices[0]);
        } else {
            MultiLogger.log(MultiLoggerLevel.WARNING, "No webcam found");
        }
    }
}
