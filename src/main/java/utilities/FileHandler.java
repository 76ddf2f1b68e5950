/*
 * Parses session.json from the working directory on the first getCurrentSession call and keeps
 * that Session for the rest of the run, so later edits to the file are not seen. Callers may
 * change the public flags in place, as the tests do with payoutRounding, and every later reader
 * then sees the change. isStrongDebrand reads through the same cached object, and getAppVersion
 * reads the version key of the version resource bundle.
 */
package utilities;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;

/**
 * Gives the session, read once from session.json in the working directory, and the program's version.
 */
public class FileHandler {
    private static Session currentSession;

    public static synchronized Session getCurrentSession() {
        // The null check runs under the class lock, so concurrent first callers parse the file
        // once. A read failure leaves currentSession null, and the next call tries again.
        if (currentSession == null) {
            try (Reader reader = new FileReader("session.json")) {
                currentSession = new Session(Json.createReader(reader).readObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return currentSession;
    }

    // The pom's version, which the build writes into version.properties
    public static String getAppVersion() {
        return ResourceBundle.getBundle("version").getString("version");
    }

    public static boolean isStrongDebrand() {
        return getCurrentSession().json.getBoolean("strongDebrand");
    }

    /**
     * The settings and the codes being redeemed; the codes and their amounts are aligned lists.
     */
    public static class Session {
        public boolean payoutRounding;
        public boolean smallBillsPreference;
        private final JsonObject json;

        Session(JsonObject json) {
            this.json = json;
            // Both flags are read at construction, so a session file lacking either boolean fails
            // on first access rather than when a page later reads it.
            payoutRounding = json.getBoolean("payoutRounding");
            smallBillsPreference = json.getBoolean("smallBillsPreference");
        }

        public String getMainPage() {
            return json.getString("mainPage");
        }

        public String getMachineId() {
            // This value comes from the environment, not from session.json, and is null when
            // ATM_MACHINE_ID is unset.
            return System.getenv("ATM_MACHINE_ID");
        }

        public boolean isStealthMode() {
            return json.getBoolean("stealthMode");
        }

        public List<String> getRedemptionCodes() {
            return json.getJsonArray("redemptionCodes").getValuesAs(JsonString::getString);
        }

        /**
         * These amounts line up by index with getRedemptionCodes, e.g. TKT-1001 with 40 in the
         * tests' session.
         */
        public List<Integer> getRedemptionAmounts() {
            return json.getJsonArray("redemptionAmounts").getValuesAs(JsonNumber::intValue);
        }

        public ValidationResult getValidationResult() {
            return new ValidationResult(json.getInt("validationResult"));
        }
    }
}
