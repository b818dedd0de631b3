/*
 * Holds a fixed table from four-character numeric codes to minor-unit digit counts, plus static
 * converters between pairs of parallel enum types and between two settings classes. The static
 * initializer fills the table once when the class is initialized, and nothing in this class
 * changes it afterward. Each converter is stateless and independent of the others: it returns null
 * for null input, otherwise switches on the incoming constant and returns the target constant of
 * the same name, or builds a new Settings field by field.
 */
package unnamed;

import java.util.Hashtable;

final class EnumConverter {
    // Numeric currency codes mapped to their number of minor-unit digits
    protected static final Hashtable codeTable = new Hashtable();

    static {
        // Zero digits means an amount has no decimal places, so 1234 minor units stays 1234.
        codeTable.put("0108", Integer.valueOf(0));
        codeTable.put("0152", Integer.valueOf(0));
        codeTable.put("0174", Integer.valueOf(0));
        codeTable.put("0262", Integer.valueOf(0));
        codeTable.put("0324", Integer.valueOf(0));
        codeTable.put("0352", Integer.valueOf(0));
        codeTable.put("0392", Integer.valueOf(0));
        codeTable.put("0410", Integer.valueOf(0));
        codeTable.put("0548", Integer.valueOf(0));
        codeTable.put("0600", Integer.valueOf(0));
        codeTable.put("0646", Integer.valueOf(0));
        codeTable.put("0704", Integer.valueOf(0));
        codeTable.put("0800", Integer.valueOf(0));
        codeTable.put("0940", Integer.valueOf(0));
        codeTable.put("0950", Integer.valueOf(0));
        codeTable.put("0952", Integer.valueOf(0));
        codeTable.put("0953", Integer.valueOf(0));
        codeTable.put("0974", Integer.valueOf(0));
        codeTable.put("0990", Integer.valueOf(0));
        // Two digits means two decimal places, so 1234 minor units reads as 12.34.
        codeTable.put("0008", Integer.valueOf(2));
        codeTable.put("0012", Integer.valueOf(2));
        codeTable.put("0032", Integer.valueOf(2));
        codeTable.put("0036", Integer.valueOf(2));
        codeTable.put("0044", Integer.valueOf(2));
        codeTable.put("0050", Integer.valueOf(2));
        codeTable.put("0051", Integer.valueOf(2));
        codeTable.put("0052", Integer.valueOf(2));
        codeTable.put("0060", Integer.valueOf(2));
        codeTable.put("0064", Integer.valueOf(2));
        codeTable.put("0068", Integer.valueOf(2));
        codeTable.put("0072", Integer.valueOf(2));
        codeTable.put("0084", Integer.valueOf(2));
        codeTable.put("0090", Integer.valueOf(2));
        codeTable.put("0096", Integer.valueOf(2));
        codeTable.put("0104", Integer.valueOf(2));
        codeTable.put("0116", Integer.valueOf(2));
        codeTable.put("0124", Integer.valueOf(2));
        codeTable.put("0132", Integer.valueOf(2));
        codeTable.put("0136", Integer.valueOf(2));
        codeTable.put("0144", Integer.valueOf(2));
        codeTable.put("0156", Integer.valueOf(2));
        codeTable.put("0170", Integer.valueOf(2));
        codeTable.put("0188", Integer.valueOf(2));
        codeTable.put("0191", Integer.valueOf(2));
        codeTable.put("0192", Integer.valueOf(2));
        codeTable.put("0203", Integer.valueOf(2));
        codeTable.put("0208", Integer.valueOf(2));
        codeTable.put("0214", Integer.valueOf(2));
        codeTable.put("0222", Integer.valueOf(2));
        codeTable.put("0230", Integer.valueOf(2));
        codeTable.put("0232", Integer.valueOf(2));
        codeTable.put("0238", Integer.valueOf(2));
        codeTable.put("0242", Integer.valueOf(2));
        codeTable.put("0270", Integer.valueOf(2));
        codeTable.put("0292", Integer.valueOf(2));
        codeTable.put("0320", Integer.valueOf(2));
        codeTable.put("0328", Integer.valueOf(2));
        codeTable.put("0332", Integer.valueOf(2));
        codeTable.put("0340", Integer.valueOf(2));
        codeTable.put("0344", Integer.valueOf(2));
        codeTable.put("0348", Integer.valueOf(2));
        codeTable.put("0356", Integer.valueOf(2));
        codeTable.put("0360", Integer.valueOf(2));
        codeTable.put("0364", Integer.valueOf(2));
        codeTable.put("0376", Integer.valueOf(2));
        codeTable.put("0388", Integer.valueOf(2));
        codeTable.put("0398", Integer.valueOf(2));
        codeTable.put("0404", Integer.valueOf(2));
        codeTable.put("0408", Integer.valueOf(2));
        codeTable.put("0417", Integer.valueOf(2));
        codeTable.put("0418", Integer.valueOf(2));
        codeTable.put("0422", Integer.valueOf(2));
        codeTable.put("0426", Integer.valueOf(2));
        codeTable.put("0428", Integer.valueOf(2));
        codeTable.put("0430", Integer.valueOf(2));
        codeTable.put("0440", Integer.valueOf(2));
        codeTable.put("0446", Integer.valueOf(2));
        codeTable.put("0454", Integer.valueOf(2));
        codeTable.put("0458", Integer.valueOf(2));
        codeTable.put("0462", Integer.valueOf(2));
        codeTable.put("0478", Integer.valueOf(2));
        codeTable.put("0480", Integer.valueOf(2));
        codeTable.put("0484", Integer.valueOf(2));
        codeTable.put("0496", Integer.valueOf(2));
        codeTable.put("0498", Integer.valueOf(2));
        codeTable.put("0504", Integer.valueOf(2));
        codeTable.put("0516", Integer.valueOf(2));
        codeTable.put("0524", Integer.valueOf(2));
        codeTable.put("0532", Integer.valueOf(2));
        codeTable.put("0533", Integer.valueOf(2));
        codeTable.put("0554", Integer.valueOf(2));
        codeTable.put("0558", Integer.valueOf(2));
        codeTable.put("0566", Integer.valueOf(2));
        codeTable.put("0578", Integer.valueOf(2));
        codeTable.put("0586", Integer.valueOf(2));
        codeTable.put("0590", Integer.valueOf(2));
        codeTable.put("0598", Integer.valueOf(2));
        codeTable.put("0604", Integer.valueOf(2));
        codeTable.put("0608", Integer.valueOf(2));
        codeTable.put("0634", Integer.valueOf(2));
        codeTable.put("0643", Integer.valueOf(2));
        codeTable.put("0654", Integer.valueOf(2));
        codeTable.put("0678", Integer.valueOf(2));
        codeTable.put("0682", Integer.valueOf(2));
        codeTable.put("0690", Integer.valueOf(2));
        codeTable.put("0694", Integer.valueOf(2));
        codeTable.put("0702", Integer.valueOf(2));
        codeTable.put("0706", Integer.valueOf(2));
        codeTable.put("0710", Integer.valueOf(2));
        codeTable.put("0728", Integer.valueOf(2));
        codeTable.put("0748", Integer.valueOf(2));
        codeTable.put("0752", Integer.valueOf(2));
        codeTable.put("0756", Integer.valueOf(2));
        codeTable.put("0760", Integer.valueOf(2));
        codeTable.put("0764", Integer.valueOf(2));
        codeTable.put("0776", Integer.valueOf(2));
        codeTable.put("0780", Integer.valueOf(2));
        codeTable.put("0784", Integer.valueOf(2));
        codeTable.put("0807", Integer.valueOf(2));
        codeTable.put("0818", Integer.valueOf(2));
        codeTable.put("0826", Integer.valueOf(2));
        codeTable.put("0834", Integer.valueOf(2));
        codeTable.put("0840", Integer.valueOf(2));
        codeTable.put("0858", Integer.valueOf(2));
        codeTable.put("0860", Integer.valueOf(2));
        codeTable.put("0882", Integer.valueOf(2));
        codeTable.put("0886", Integer.valueOf(2));
        codeTable.put("0901", Integer.valueOf(2));
        codeTable.put("0931", Integer.valueOf(2));
        codeTable.put("0932", Integer.valueOf(2));
        codeTable.put("0934", Integer.valueOf(2));
        codeTable.put("0936", Integer.valueOf(2));
        codeTable.put("0937", Integer.valueOf(2));
        codeTable.put("0938", Integer.valueOf(2));
        codeTable.put("0941", Integer.valueOf(2));
        codeTable.put("0943", Integer.valueOf(2));
        codeTable.put("0944", Integer.valueOf(2));
        codeTable.put("0946", Integer.valueOf(2));
        codeTable.put("0947", Integer.valueOf(2));
        codeTable.put("0948", Integer.valueOf(2));
        codeTable.put("0949", Integer.valueOf(2));
        codeTable.put("0951", Integer.valueOf(2));
        codeTable.put("0967", Integer.valueOf(2));
        codeTable.put("0968", Integer.valueOf(2));
        codeTable.put("0969", Integer.valueOf(2));
        codeTable.put("0970", Integer.valueOf(2));
        codeTable.put("0971", Integer.valueOf(2));
        codeTable.put("0972", Integer.valueOf(2));
        codeTable.put("0973", Integer.valueOf(2));
        codeTable.put("0975", Integer.valueOf(2));
        codeTable.put("0976", Integer.valueOf(2));
        codeTable.put("0977", Integer.valueOf(2));
        codeTable.put("0978", Integer.valueOf(2));
        codeTable.put("0979", Integer.valueOf(2));
        codeTable.put("0980", Integer.valueOf(2));
        codeTable.put("0981", Integer.valueOf(2));
        codeTable.put("0984", Integer.valueOf(2));
        codeTable.put("0985", Integer.valueOf(2));
        codeTable.put("0986", Integer.valueOf(2));
        codeTable.put("0997", Integer.valueOf(2));
        codeTable.put("0998", Integer.valueOf(2));
        // Three digits means three decimal places, so 1234 minor units reads as 1.234.
        codeTable.put("0048", Integer.valueOf(3));
        codeTable.put("0368", Integer.valueOf(3));
        codeTable.put("0400", Integer.valueOf(3));
        codeTable.put("0414", Integer.valueOf(3));
        codeTable.put("0434", Integer.valueOf(3));
        codeTable.put("0512", Integer.valueOf(3));
        codeTable.put("0788", Integer.valueOf(3));
    }

    /**
     * Maps each of the seven listed TransactionType constants to the PosTransactionType constant
     * with the same name.
     */
    protected static PosTransactionType convertTransactionType(TransactionType type) {
        // The explicit check is needed because a switch on a null enum throws
        // NullPointerException, so null comes back as null instead.
        if (type == null) {
            return null;
        }
        // ret stays null for any constant the switch does not list, so a TransactionType constant
        // without a case here is returned as null rather than failing.
        PosTransactionType ret = null;
        switch (type) {
            case GOODS:
                ret = PosTransactionType.GOODS;
                break;
            case SERVICES:
                ret = PosTransactionType.SERVICES;
                break;
            case CASHBACK:
                ret = PosTransactionType.CASHBACK;
                break;
            case INQUIRY:
                ret = PosTransactionType.INQUIRY;
                break;
            case TRANSFER:
                ret = PosTransactionType.TRANSFER;
                break;
            case PAYMENT:
                ret = PosTransactionType.PAYMENT;
                break;
            case REFUND:
                ret = PosTransactionType.REFUND;
                break;
        }
        return ret;
    }

    /**
     * Converts from PosEntryMode to CardEntryMode over four constants. convertToPosEntryMode
     * covers the same four in the other direction, so a round trip through both returns the
     * starting constant for each of them.
     */
    protected static CardEntryMode convertToCardEntryMode(PosEntryMode cardEntryMode) {
        if (cardEntryMode == null) {
            return null;
        }
        // A constant outside the four cases leaves ret null, just as a null argument does above.
        CardEntryMode ret = null;
        switch (cardEntryMode) {
            case SWIPE:
                ret = CardEntryMode.SWIPE;
                break;
            case INSERT:
                ret = CardEntryMode.INSERT;
                break;
            case TAP:
                ret = CardEntryMode.TAP;
                break;
            case SWIPE_OR_INSERT:
                ret = CardEntryMode.SWIPE_OR_INSERT;
                break;
        }
        return ret;
    }

    /**
     * The inverse of convertToCardEntryMode. A null argument, or a constant missing from the
     * switch, gives null.
     */
    protected static PosEntryMode convertToPosEntryMode(CardEntryMode inputEvent) {
        if (inputEvent == null) {
            return null;
        }
        PosEntryMode ret = null;
        switch (inputEvent) {
            case SWIPE:
                ret = PosEntryMode.SWIPE;
                break;
            case INSERT:
                ret = PosEntryMode.INSERT;
                break;
            case TAP:
                ret = PosEntryMode.TAP;
                break;
            case SWIPE_OR_INSERT:
                ret = PosEntryMode.SWIPE_OR_INSERT;
                break;
        }
        return ret;
    }

    /**
     * Builds a new Settings and assigns its seven fields one by one from the PosSettings argument.
     * The order does not matter, because each line reads and writes a different field. A field not
     * listed here keeps whatever value the new Settings starts with, so a field added to both
     * classes needs its own line. A null argument returns null before any object is made.
     */
    protected static Settings copySettings(PosSettings obj) {
        if (obj == null) {
            return null;
        }
        Settings ret = new Settings();
        ret.sixth = obj.sixth;
        ret.fourth = obj.fourth;
        ret.third = obj.third;
        ret.first = obj.first;
        ret.fifth = obj.fifth;
        ret.second = obj.second;
        ret.seventh = obj.seventh;
        return ret;
    }

    /**
     * Maps the six key derivation constants by name. A null argument, or a constant the switch
     * does not list, returns null.
     */
    protected static PosKeyDerivation convertKeyDerivation(KeyDerivation keyDerivation) {
        if (keyDerivation == null) {
            return null;
        }
        PosKeyDerivation ret = null;
        // Every case is a plain name-for-name match, so the two enums must keep these six names in
        // step for the mapping to hold.
        switch (keyDerivation) {
            case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
                ret = PosKeyDerivation.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
                break;
            case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
                ret = PosKeyDerivation.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
                break;
            case BOTH:
                ret = PosKeyDerivation.BOTH;
                break;
            case BY_SERVER_16_BYTES_WORKING_KEY:
                ret = PosKeyDerivation.BY_SERVER_16_BYTES_WORKING_KEY;
                break;
            case BY_SERVER_8_BYTES_WORKING_KEY:
                ret = PosKeyDerivation.BY_SERVER_8_BYTES_WORKING_KEY;
                break;
            case STORED_IN_DEVICE_16_BYTES_KEY:
                ret = PosKeyDerivation.STORED_IN_DEVICE_16_BYTES_KEY;
                break;
        }
        return ret;
    }

    /**
     * Maps the three key type constants by name. A null argument, or an unlisted constant, gives
     * null.
     */
    protected static PosKeyType convertKeyType(KeyType keyType) {
        if (keyType == null) {
            return null;
        }
        PosKeyType ret = null;
        switch (keyType) {
            case TEK:
                ret = PosKeyType.TEK;
                break;
            case TAK:
                ret = PosKeyType.TAK;
                break;
            case TPK:
                ret = PosKeyType.TPK;
                break;
        }
        return ret;
    }

    /**
     * Maps the eight crypto method constants to the PosCryptoMethod constants with the same names.
     * A null argument, or an unlisted constant, gives null.
     */
    protected static PosCryptoMethod convertCryptoMethod(CryptoMethod cryptoMethod) {
        if (cryptoMethod == null) {
            return null;
        }
        PosCryptoMethod ret = null;
        // A constant added to CryptoMethod without a case here leaves ret null, so callers see
        // null instead of an exception.
        switch (cryptoMethod) {
            case TDES_ECB:
                ret = PosCryptoMethod.TDES_ECB;
                break;
            case TDES_CBC:
                ret = PosCryptoMethod.TDES_CBC;
                break;
            case AES_ECB:
                ret = PosCryptoMethod.AES_ECB;
                break;
            case AES_CBC:
                ret = PosCryptoMethod.AES_CBC;
                break;
            case MAC_ANSI_X9_9:
                ret = PosCryptoMethod.MAC_ANSI_X9_9;
                break;
            case MAC_ANSI_X9_19:
                ret = PosCryptoMethod.MAC_ANSI_X9_19;
                break;
            case MAC_METHOD_1:
                ret = PosCryptoMethod.MAC_METHOD_1;
                break;
            case MAC_METHOD_2:
                ret = PosCryptoMethod.MAC_METHOD_2;
                break;
        }
        return ret;
    }

    /**
     * Maps the two padding modes by name. A null argument returns null before the switch, because
     * switching on null would throw.
     */
    protected static PosPaddingMode convertPaddingMode(PaddingMode paddingMode) {
        if (paddingMode == null) {
            return null;
        }
        PosPaddingMode ret = null;
        // Any PaddingMode constant other than these two leaves ret null.
        switch (paddingMode) {
            case ZERO_PADDING:
                ret = PosPaddingMode.ZERO_PADDING;
                break;
            case PKCS7:
                ret = PosPaddingMode.PKCS7;
                break;
        }
        return ret;
    }
}
