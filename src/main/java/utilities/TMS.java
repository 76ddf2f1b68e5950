package utilities;

/**
 * Holds the count of rejected bills per cassette, in memory.
 */
public class TMS {
    private static final TMS instance = new TMS();
    private int[] rejectedBills = new int[0];

    public static TMS getInstance() {
        return instance;
    }

    public int[] getRejectedBills() {
        return rejectedBills;
    }

    public void setRejectedBills(int[] rejectedBills) {
        this.rejectedBills = rejectedBills;
    }
}
