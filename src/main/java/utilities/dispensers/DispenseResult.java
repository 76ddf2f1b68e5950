package utilities.dispensers;

/**
 * What one cassette did when asked to dispense: its status and the bills it dispensed and rejected.
 */
public class DispenseResult {
    public enum Status {OK, ERROR}

    private final Status status;
    private final int billsDispensed;
    private final int billsRejected;

    public DispenseResult(Status status, int billsDispensed, int billsRejected) {
        this.status = status;
        this.billsDispensed = billsDispensed;
        this.billsRejected = billsRejected;
    }

    public Status getStatus() {
        return status;
    }

    public int getBillsDispensed() {
        return billsDispensed;
    }

    public int getBillsRejected() {
        return billsRejected;
    }

    @Override
    public String toString() {
        return status + " dispensed " + billsDispensed + " rejected " + billsRejected;
    }
}
