/*
 * Converts this package's enums into their counterparts in com.bbpos.comm by matching constant
 * names, and returns null when the input is null or has no counterpart.
 */
package com.bbpos.bluetooth;

import com.bbpos.comm.CharacterCode;
import com.bbpos.comm.TransactionType;

/**
 * Holds only static conversion helpers and keeps no state.
 */
final class TypeMapper {
    /**
     * Maps each currency code to the CharacterCode of the same name, keeping array order and
     * length, so an empty array gives an empty array.
     */
    protected static CharacterCode[] toCurrencyUnits(CurrencyCode[] currencieCodes) {
        // A null array yields null instead of throwing, so callers must accept a null result.
        if (currencieCodes == null) {
            return null;
        }
        CharacterCode[] currencies = new CharacterCode[currencieCodes.length];
        for (int i = 0; i < currencieCodes.length; i++) {
            // A null element makes this enum switch throw NullPointerException, because switching
            // on an enum dereferences it.
            switch (currencieCodes[i]) {
                case A:
                    currencies[i] = CharacterCode.A;
                    break;
                case B:
                    currencies[i] = CharacterCode.B;
                    break;
                case C:
                    currencies[i] = CharacterCode.C;
                    break;
                case D:
                    currencies[i] = CharacterCode.D;
                    break;
                case E:
                    currencies[i] = CharacterCode.E;
                    break;
                case F:
                    currencies[i] = CharacterCode.F;
                    break;
                case G:
                    currencies[i] = CharacterCode.G;
                    break;
                case H:
                    currencies[i] = CharacterCode.H;
                    break;
                case I:
                    currencies[i] = CharacterCode.I;
                    break;
                case J:
                    currencies[i] = CharacterCode.J;
                    break;
                case K:
                    currencies[i] = CharacterCode.K;
                    break;
                case L:
                    currencies[i] = CharacterCode.L;
                    break;
                case M:
                    currencies[i] = CharacterCode.M;
                    break;
                case n:
                    currencies[i] = CharacterCode.n;
                    break;
                case O:
                    currencies[i] = CharacterCode.O;
                    break;
                case P:
                    currencies[i] = CharacterCode.P;
                    break;
                case Q:
                    currencies[i] = CharacterCode.Q;
                    break;
                case R:
                    currencies[i] = CharacterCode.R;
                    break;
                case S:
                    currencies[i] = CharacterCode.S;
                    break;
                case T:
                    currencies[i] = CharacterCode.T;
                    break;
                case U:
                    currencies[i] = CharacterCode.U;
                    break;
                case V:
                    currencies[i] = CharacterCode.V;
                    break;
                case W:
                    currencies[i] = CharacterCode.W;
                    break;
                case X:
                    currencies[i] = CharacterCode.X;
                    break;
                case Y:
                    currencies[i] = CharacterCode.Y;
                    break;
                case Z:
                    currencies[i] = CharacterCode.Z;
                    break;
                case RUPEE:
                    currencies[i] = CharacterCode.RUPEE;
                    break;
                case YEN:
                    currencies[i] = CharacterCode.YEN;
                    break;
                case POUND:
                    currencies[i] = CharacterCode.POUND;
                    break;
                case EURO:
                    currencies[i] = CharacterCode.EURO;
                    break;
                case WON:
                    currencies[i] = CharacterCode.WON;
                    break;
                case DIRHAM:
                    currencies[i] = CharacterCode.DIRHAM;
                    break;
                case RIYAL:
                    currencies[i] = CharacterCode.RIYAL;
                    break;
                case RIYAL_2:
                    currencies[i] = CharacterCode.RIYAL_2;
                    break;
                case DOLLAR:
                    currencies[i] = CharacterCode.DOLLAR;
                    break;
                case SPACE:
                    currencies[i] = CharacterCode.SPACE;
                    break;
                case SLASH_AND_DOT:
                    currencies[i] = CharacterCode.SLASH_AND_DOT;
                    break;
                case DOT:
                    currencies[i] = CharacterCode.DOT;
                    break;
                case YUAN:
                    currencies[i] = CharacterCode.YUAN;
                    break;
                // Any constant without a listed counterpart discards the whole partial array and
                // returns null, so a caller never receives an array with unfilled slots.
                default:
                    return null;
            }
        }
        // Reached only when every element matched a case, so every slot is filled.
        return currencies;
    }

    /**
     * Maps one transaction kind to the TransactionType of the same name.
     */
    protected static TransactionType toTransactionType(TransactionKind transactionType) {
        // Null input returns null before the switch, which would otherwise throw
        // NullPointerException.
        if (transactionType == null) {
            return null;
        }
        // r starts as null, so a kind with no case below falls through the switch and is returned
        // as null rather than raising an error.
        TransactionType r = null;
        switch (transactionType) {
            case GOODS:
                r = TransactionType.GOODS;
                break;
            case SERVICES:
                r = TransactionType.SERVICES;
                break;
            case CASHBACK:
                r = TransactionType.CASHBACK;
                break;
            case INQUIRY:
                r = TransactionType.INQUIRY;
                break;
            case TRANSFER:
                r = TransactionType.TRANSFER;
                break;
            case PAYMENT:
                r = TransactionType.PAYMENT;
                break;
            case REFUND:
                r = TransactionType.REFUND;
                break;
        }
        return r;
    }
}
