/*
 * Converts values between the card reader's own enums and the EMV-facing enums, one static switch
 * per direction and type. Each method maps constants by matching names, except that a reader
 * result of NONE becomes NO_CARD. A null input, or a constant with no case, gives back null rather
 * than throwing, so callers must check the result. No state is shared and the methods can be
 * called in any order.
 */
package com.ralnenor;

/**
 * Package-private holder of stateless conversion helpers that keeps the two enum families apart.
 * It has no instances or fields, and each method depends only on its argument.
 */
final class EnumOrdinalMaps {
    /**
     * Builds a parallel array where units[i] corresponds to symbols[i]. For example, {A, EURO,
     * SPACE} becomes CharUnit {A, EURO, SPACE}. A null array gives null, and an empty array gives
     * a new empty array.
     */
    protected static CardReaderBase.CharUnit[] toCharUnits(EmvConstants.CharSymbol[] symbols) {
        CardReaderBase.CharUnit[] units = null;
        // Switching on a null enum throws NullPointerException, so this guard is what turns a null
        // array into a null result. The guard does not cover null elements inside the array; those
        // still reach the switch and throw, so callers must pass non-null entries.
        if (symbols != null) {
            // A fresh array of the same length keeps the index-for-index pairing with the input
            // that the loop relies on.
            units = new CardReaderBase.CharUnit[symbols.length];

            for(int i = 0; i < symbols.length; ++i) {
                // Each case copies across the constant of the same name, covering letters A to Z,
                // the currency signs, space and the punctuation symbols.
                switch (symbols[i]) {
                    case A:
                        units[i] = CardReaderBase.CharUnit.A;
                        break;
                    case B:
                        units[i] = CardReaderBase.CharUnit.B;
                        break;
                    case C:
                        units[i] = CardReaderBase.CharUnit.C;
                        break;
                    case D:
                        units[i] = CardReaderBase.CharUnit.D;
                        break;
                    case E:
                        units[i] = CardReaderBase.CharUnit.E;
                        break;
                    case F:
                        units[i] = CardReaderBase.CharUnit.F;
                        break;
                    case G:
                        units[i] = CardReaderBase.CharUnit.G;
                        break;
                    case H:
                        units[i] = CardReaderBase.CharUnit.H;
                        break;
                    case I:
                        units[i] = CardReaderBase.CharUnit.I;
                        break;
                    case J:
                        units[i] = CardReaderBase.CharUnit.J;
                        break;
                    case K:
                        units[i] = CardReaderBase.CharUnit.K;
                        break;
                    case L:
                        units[i] = CardReaderBase.CharUnit.L;
                        break;
                    case M:
                        units[i] = CardReaderBase.CharUnit.M;
                        break;
                    case N:
                        units[i] = CardReaderBase.CharUnit.N;
                        break;
                    case O:
                        units[i] = CardReaderBase.CharUnit.O;
                        break;
                    case P:
                        units[i] = CardReaderBase.CharUnit.P;
                        break;
                    case Q:
                        units[i] = CardReaderBase.CharUnit.Q;
                        break;
                    case R:
                        units[i] = CardReaderBase.CharUnit.R;
                        break;
                    case S:
                        units[i] = CardReaderBase.CharUnit.S;
                        break;
                    case T:
                        units[i] = CardReaderBase.CharUnit.T;
                        break;
                    case U:
                        units[i] = CardReaderBase.CharUnit.U;
                        break;
                    case V:
                        units[i] = CardReaderBase.CharUnit.V;
                        break;
                    case W:
                        units[i] = CardReaderBase.CharUnit.W;
                        break;
                    case X:
                        units[i] = CardReaderBase.CharUnit.X;
                        break;
                    case Y:
                        units[i] = CardReaderBase.CharUnit.Y;
                        break;
                    case Z:
                        units[i] = CardReaderBase.CharUnit.Z;
                        break;
                    case RUPEE:
                        units[i] = CardReaderBase.CharUnit.RUPEE;
                        break;
                    case YEN:
                        units[i] = CardReaderBase.CharUnit.YEN;
                        break;
                    case POUND:
                        units[i] = CardReaderBase.CharUnit.POUND;
                        break;
                    case EURO:
                        units[i] = CardReaderBase.CharUnit.EURO;
                        break;
                    case WON:
                        units[i] = CardReaderBase.CharUnit.WON;
                        break;
                    case DIRHAM:
                        units[i] = CardReaderBase.CharUnit.DIRHAM;
                        break;
                    case RIYAL:
                        units[i] = CardReaderBase.CharUnit.RIYAL;
                        break;
                    case RIYAL_2:
                        units[i] = CardReaderBase.CharUnit.RIYAL_2;
                        break;
                    case DOLLAR:
                        units[i] = CardReaderBase.CharUnit.DOLLAR;
                        break;
                    case SPACE:
                        units[i] = CardReaderBase.CharUnit.SPACE;
                        break;
                    case SLASH_AND_DOT:
                        units[i] = CardReaderBase.CharUnit.SLASH_AND_DOT;
                        break;
                    case DOT:
                        units[i] = CardReaderBase.CharUnit.DOT;
                        break;
                    case YUAN:
                        units[i] = CardReaderBase.CharUnit.YUAN;
                        break;
                    default:
                        // Any symbol without a case abandons the whole conversion. The partly
                        // filled array is dropped and null is returned, so a caller never sees an
                        // array with gaps.
                        return null;
                }
            }
        }
        // Reached only when every element matched, or when the input was null.
        return units;
    }

    /**
     * Translates a reader detection code into the EMV card-detect result, or null if the code is
     * null or has no case below.
     */
    protected static EmvConstants.CardDetectResult toCardStatus(CardReaderBase.ResultCode code) {
        EmvConstants.CardDetectResult status = null;
        if (code != null) {
            // NO_RESPONSE, TRACK2_ONLY and KEY_ERROR have no counterpart and yield null
            switch (code) {
                // This is the only pair whose names differ: the reader's NONE is reported upward
                // as NO_CARD.
                case NONE:
                    status = EmvConstants.CardDetectResult.NO_CARD;
                    break;
                case ICC:
                    status = EmvConstants.CardDetectResult.ICC;
                    break;
                case NOT_ICC:
                    status = EmvConstants.CardDetectResult.NOT_ICC;
                    break;
                case BAD_SWIPE:
                    status = EmvConstants.CardDetectResult.BAD_SWIPE;
                    break;
                case MCR:
                    status = EmvConstants.CardDetectResult.MCR;
                    break;
                case MAG_HEAD_FAIL:
                    status = EmvConstants.CardDetectResult.MAG_HEAD_FAIL;
                    break;
                case USE_ICC_CARD:
                    status = EmvConstants.CardDetectResult.USE_ICC_CARD;
                    break;
                case TAP_CARD_DETECTED:
                    // As the last case it simply leaves the switch. Codes that match no case leave
                    // status at its initial null.
                    status = EmvConstants.CardDetectResult.TAP_CARD_DETECTED;
            }
        }

        return status;
    }

    /**
     * Maps a chip TLV result onto the EMV TLV result with the same name. A null argument, or any
     * code other than the six handled here, returns null.
     */
    protected static EmvConstants.TlvResult toResultCode(CardReaderBase.ChipResult code) {
        EmvConstants.TlvResult status = null;
        if (code != null) {
            // There is no default branch, so an unmatched code keeps status at the null it started
            // with instead of failing.
            switch (code) {
                case SUCCESS:
                    status = EmvConstants.TlvResult.SUCCESS;
                    break;
                case TAG_NOT_FOUND:
                    status = EmvConstants.TlvResult.TAG_NOT_FOUND;
                    break;
                case LENGTH_INCORRECT:
                    status = EmvConstants.TlvResult.LENGTH_INCORRECT;
                    break;
                case TLV_INCORRECT:
                    status = EmvConstants.TlvResult.TLV_INCORRECT;
                    break;
                case TAG_INCORRECT:
                    status = EmvConstants.TlvResult.TAG_INCORRECT;
                    break;
                case BOOTLOADER_NOT_SUPPORT:
                    status = EmvConstants.TlvResult.BOOTLOADER_NOT_SUPPORT;
                    break;
            }
        }

        // The result is null both for a null argument and for an unmapped code, so callers cannot
        // tell those two cases apart from the return value alone.
        return status;
    }
}
