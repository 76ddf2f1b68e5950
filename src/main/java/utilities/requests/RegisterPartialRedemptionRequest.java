package utilities.requests;

import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Tells the local server that one code, or several codes together, were paid only in part, and
 * what remains to be paid.
 */
public class RegisterPartialRedemptionRequest {
    private String code;
    private List<String> codes;
    private final int amountRemaining;

    public RegisterPartialRedemptionRequest(String code, int amountRemaining) {
        this.code = code;
        this.amountRemaining = amountRemaining;
    }

    public RegisterPartialRedemptionRequest(List<String> codes, int amountRemaining) {
        this.codes = codes;
        this.amountRemaining = amountRemaining;
    }

    // The one-code form sends "code", the several-codes form "codes".
    public JsonObject compileRequest() {
        JsonObjectBuilder builder = Json.createObjectBuilder().add("amountRemaining", amountRemaining);
        if (code != null) {
            builder.add("code", code);
        } else {
            builder.add("codes", Json.createArrayBuilder(codes));
        }
        return builder.build();
    }

    public String getEndpointString() {
        return "registerPartialRedemption";
    }
}
