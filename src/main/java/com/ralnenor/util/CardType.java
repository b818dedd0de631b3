package com.ralnenor.util;

/**
 * Card brands, told from a card number's leading digits or from the brand's name.
 */
public enum CardType {
    VISA("Visa", "VI"),
    MASTERCARD("MasterCard", "MC"),
    AMERICAN_EXPRESS("American Express", "AX"),
    DISCOVER("Discover", "DS"),
    JCB("JCB", "JC"),
    DINERS_CLUB("Diners Club", "DC"),
    UNKNOWN_CARD("Unknown", "");

    private final String name;
    private final String abbreviation;

    CardType(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Works on a whole number or on its first digits (two are enough for most brands, four for
     * Discover's 6011).
     */
    public static CardType fromNumber(String number) {
        if (number == null) {
            return UNKNOWN_CARD;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMERICAN_EXPRESS;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        if (number.matches("^(5[1-5]|2[2-7]).*")) {
            return MASTERCARD;
        }
        if (number.startsWith("6011") || number.startsWith("65") || number.startsWith("64")) {
            return DISCOVER;
        }
        if (number.startsWith("35")) {
            return JCB;
        }
        if (number.matches("^(30|36|38).*")) {
            return DINERS_CLUB;
        }
        return UNKNOWN_CARD;
    }

    public static CardType fromName(String name) {
        for (CardType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN_CARD;
    }
}
