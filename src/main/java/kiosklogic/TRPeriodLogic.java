package kiosklogic;

/**
 * Logic of the period page. This part of the program calls none of it, so it has no members.
 */
public class TRPeriodLogic {
}
