/*
 * Checks that payouts take bills largest denomination first, capped by each cassette's count,
 * report counts in cassette order, and flag whether the whole amount was covered.
 */
package kiosklogic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The allocation rules of the payout page.
 */
class TRDispenserLogicTest {
    // Cassettes 1 to 4: 10 x $5, 2 x $20, 5 x $1, 3 x $100
    private final TRAdminLogic.Inventory inventory = new TRAdminLogic.Inventory(new int[][]{{5, 10}, {20, 2}, {1, 5}, {100, 3}});

    @Test
    void largestBillsFirstWithinEachCassettesStock() {
        TRDispenserLogic.Allocation allocation = TRDispenserLogic.allocateBillsToDispense(inventory, 157);
        // For 157: one $100 leaves 57, two $20 leave 17, three $5 leave 2, then two $1.
        assertArrayEquals(new int[]{3, 2, 2, 1}, allocation.getBills());
        assertTrue(allocation.fullValueIsDispensable());

        TRDispenserLogic.Allocation tooMuch = TRDispenserLogic.allocateBillsToDispense(inventory, 500);
        // All stock totals $395, below 500, so every bill is taken and the payout is flagged
        // short.
        assertArrayEquals(new int[]{10, 2, 5, 3}, tooMuch.getBills());
        assertFalse(tooMuch.fullValueIsDispensable());
    }

    @Test
    void smallBillsLeaveOutTheLargestDenomination() {
        TRDispenserLogic.Allocation allocation = TRDispenserLogic.allocateSmallBillsOnly(inventory, 57);
        assertArrayEquals(new int[]{3, 2, 2, 0}, allocation.getBills());
        assertTrue(allocation.fullValueIsDispensable());

        // Without the $100 cassette only $95 exists, short of 100.
        assertFalse(TRDispenserLogic.allocateSmallBillsOnly(inventory, 100).fullValueIsDispensable());
    }
}
