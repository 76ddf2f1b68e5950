package utilities.requests;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Tells the local server that a code has been paid in full.
 */
public class FinishCodeRequest {
    private final String code;

    public FinishCodeRequest(String code) {
        this.code = code;
    }

    public JsonObject compileRequest() {
        return Json.createObjectBuilder().add("code", code).build();
    }

    public String getEndpointString() {
        return "finishCode";
    }
}
