package utilities;

/**
 * The value of the validated codes, to be paid out.
 */
public class ValidationResult {
    private final int value;

    public ValidationResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
