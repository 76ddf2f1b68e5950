package kiosklogic;

/**
 * Keypad logic of the admin page. This part of the program calls none of it, so it has no members.
 */
public class KeypadLogic {
}
