/*
 * Converts values between the reader's public types and the device controller's types. One method
 * copies a CapkEntry's key fields into a new ReaderConfig. Three map enum constants by switch: two
 * from the controller to ReaderDefinitions, one the other way. Each method is static and keeps no
 * state, so no call order matters. Each returns null for null input, and each enum mapper also
 * returns null for any constant its switch does not list.
 */
package com.ralnenor;

class EnumConverters {

    /**
     * Returns null for a null entry. Otherwise it returns a fresh ReaderConfig with the same seven
     * field values, set by plain assignment, so any reference fields point at the same objects as
     * the entry's.
     */
    protected static ReaderConfig copyConfig(CapkEntry capkEntry) {
        ReaderConfig readerConfig = capkEntry == null ? null : new ReaderConfig();
        if (readerConfig != null) {
            readerConfig.expiryDate = capkEntry.expiryDate;
            readerConfig.modulus = capkEntry.modulus;
            readerConfig.exponent = capkEntry.exponent;
            readerConfig.rid = capkEntry.rid;
            readerConfig.checksum = capkEntry.checksum;
            readerConfig.keyIndex = capkEntry.keyIndex;
            readerConfig.hashAlgorithm = capkEntry.hashAlgorithm;
        }

        return readerConfig;
    }

    protected static ReaderDefinitions.TlvResult toTlvResult(DeviceController.TlvStatus tlvStatus) {
        // Both branches of the conditional give null. The result starts null and stays null for a
        // null status or for a constant with no case below.
        ReaderDefinitions.TlvResult tlvResult = tlvStatus == null ? null : null;
        if (tlvStatus != null) {
            // Each case maps a status to the TlvResult of the same name. For example,
            // LENGTH_INCORRECT gives TlvResult.LENGTH_INCORRECT.
            switch (tlvStatus) {
                case SUCCESS:
                    tlvResult = ReaderDefinitions.TlvResult.SUCCESS;
                    break;
                case TAG_NOT_FOUND:
                    tlvResult = ReaderDefinitions.TlvResult.TAG_NOT_FOUND;
                    break;
                case LENGTH_INCORRECT:
                    tlvResult = ReaderDefinitions.TlvResult.LENGTH_INCORRECT;
                    break;
                case TLV_INCORRECT:
                    tlvResult = ReaderDefinitions.TlvResult.TLV_INCORRECT;
                    break;
                case TAG_INCORRECT:
                    tlvResult = ReaderDefinitions.TlvResult.TAG_INCORRECT;
                    break;
            }
        }

        return tlvResult;
    }

    /**
     * Maps each listed Outcome to the OutcomeCode of the same name, with the single exception of
     * DEVICE_ERROR. Null input and unlisted constants give null.
     */
    protected static ReaderDefinitions.OutcomeCode toOutcomeCode(DeviceController.Outcome outcome) {
        ReaderDefinitions.OutcomeCode outcomeCode = outcome == null ? null : null;
        if (outcome != null) {
            switch (outcome) {
                case APPROVED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.APPROVED;
                    break;
                case TERMINATED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.TERMINATED;
                    break;
                case DECLINED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.DECLINED;
                    break;
                case CANCEL:
                    outcomeCode = ReaderDefinitions.OutcomeCode.CANCEL;
                    break;
                case CAPK_FAIL:
                    outcomeCode = ReaderDefinitions.OutcomeCode.CAPK_FAIL;
                    break;
                case NOT_ICC:
                    outcomeCode = ReaderDefinitions.OutcomeCode.NOT_ICC;
                    break;
                case CARD_BLOCKED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.CARD_BLOCKED;
                    break;
                // DEVICE_ERROR is reported as DECLINED, so from the returned code alone a device
                // error and a declined card look the same.
                case DEVICE_ERROR:
                    outcomeCode = ReaderDefinitions.OutcomeCode.DECLINED;
                    break;
                case CARD_NOT_SUPPORTED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.CARD_NOT_SUPPORTED;
                    break;
                case MISSING_MANDATORY_DATA:
                    outcomeCode = ReaderDefinitions.OutcomeCode.MISSING_MANDATORY_DATA;
                    break;
                case NO_EMV_APPS:
                    outcomeCode = ReaderDefinitions.OutcomeCode.NO_EMV_APPS;
                    break;
                case INVALID_ICC_DATA:
                    outcomeCode = ReaderDefinitions.OutcomeCode.INVALID_ICC_DATA;
                    break;
                case CONDITION_NOT_SATISFIED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.CONDITION_NOT_SATISFIED;
                    break;
                case APPLICATION_BLOCKED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.APPLICATION_BLOCKED;
                    break;
                case ICC_CARD_REMOVED:
                    outcomeCode = ReaderDefinitions.OutcomeCode.ICC_CARD_REMOVED;
                    break;
            }
        }

        return outcomeCode;
    }

    /**
     * Maps the other way, from the public CardInterface to the controller's InterfaceType. The
     * four listed values keep their names.
     */
    protected static DeviceController.InterfaceType toInterfaceType(ReaderDefinitions.CardInterface cardInterface) {
       DeviceController.InterfaceType interfaceType = cardInterface == null ? null : null;
        if (cardInterface != null) {
            switch (cardInterface) {
                case SWIPE:
                    interfaceType = DeviceController.InterfaceType.SWIPE;
                    break;
                case INSERT:
                    interfaceType = DeviceController.InterfaceType.INSERT;
                    break;
                case TAP:
                    interfaceType = DeviceController.InterfaceType.TAP;
                    break;
                case SWIPE_OR_INSERT:
                    interfaceType = DeviceController.InterfaceType.SWIPE_OR_INSERT;
                    break;
               // Any other CardInterface constant leaves interfaceType null instead of throwing.
               default:
                    break;
            }
        }

        // A null result means either a null argument or an unmapped constant, and the caller
        // cannot tell which.
        return interfaceType;
    }
}
