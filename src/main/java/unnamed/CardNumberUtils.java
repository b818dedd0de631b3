package unnamed;

/**
 * Card number text helpers.
 */
public final class CardNumberUtils {

    private CardNumberUtils() {
    }

    public static String stripNonDigits(String text) {
        return text.replaceAll("[^0-9]", "");
    }
}
