/*
 * Translates values of one enum family into the matching constants of another, using three static,
 * switch-based methods that share no state and need no call order. Each method returns null for
 * null input before it switches, because switching on a null enum reference throws
 * NullPointerException. The array method converts element by element into a new array of the same
 * length. The other two methods turn a single CardReadStatus or ReturnCode into a CardResult or
 * StatusCode. When a value has no counterpart, the array method drops the whole result and returns
 * null, while the single-value methods return the null they started with.
 */
package com.bbpos.comm;

import com.bbpos.bluetooth.CardReadStatus;
import com.bbpos.bluetooth.CurrencyCode;
import com.bbpos.bluetooth.ReturnCode;

/**
 * Converts values of one set of enums into the matching values of another.
 *
 * 将一组枚举的值转换为另一组枚举中对应的值。
 */
final class EnumOrdinalMaps {
    /**
     * Converts each character code into the matching currency code.
     *
     * 将每个字符代码转换为对应的货币代码。
     *
     * @param response the codes to convert, may be null
     * @return the converted codes, or null if the input is null or holds a
     *         code without a counterpart.
     *         转换后的代码；输入为空或含有无对应值的代码时返回null
     */
    protected static CurrencyCode[] convertCharacters(CharacterCode[] response) {
        // The early return keeps the switch below from ever seeing a null array.
        if (response == null) {
            return null;
        }
        // The output has the same length as the input and index i maps to index i, so callers can
        // line results up with their inputs; an empty input gives back an empty array, not null.
        CurrencyCode[] converted = new CurrencyCode[response.length];
        for (int i = 0; i < response.length; ++i) {
            // Each element is switched on by itself, so a null element inside a non-null array
            // makes this switch throw NullPointerException. Callers must pass arrays with no null
            // slots. Each case picks the same-named CurrencyCode constant, so the result never
            // depends on the declaration order of either enum.
            switch (response[i]) {
                case A: {
                    converted[i] = CurrencyCode.A;
                    break;
                }
                case B: {
                    converted[i] = CurrencyCode.B;
                    break;
                }
                case C: {
                    converted[i] = CurrencyCode.C;
                    break;
                }
                case D: {
                    converted[i] = CurrencyCode.D;
                    break;
                }
                case E: {
                    converted[i] = CurrencyCode.E;
                    break;
                }
                case F: {
                    converted[i] = CurrencyCode.F;
                    break;
                }
                case G: {
                    converted[i] = CurrencyCode.G;
                    break;
                }
                case H: {
                    converted[i] = CurrencyCode.H;
                    break;
                }
                case I: {
                    converted[i] = CurrencyCode.I;
                    break;
                }
                case J: {
                    converted[i] = CurrencyCode.J;
                    break;
                }
                case K: {
                    converted[i] = CurrencyCode.K;
                    break;
                }
                case L: {
                    converted[i] = CurrencyCode.L;
                    break;
                }
                case M: {
                    converted[i] = CurrencyCode.M;
                    break;
                }
                case N: {
                    converted[i] = CurrencyCode.N;
                    break;
                }
                case O: {
                    converted[i] = CurrencyCode.O;
                    break;
                }
                case P: {
                    converted[i] = CurrencyCode.P;
                    break;
                }
                case Q: {
                    converted[i] = CurrencyCode.Q;
                    break;
                }
                case R: {
                    converted[i] = CurrencyCode.R;
                    break;
                }
                case S: {
                    converted[i] = CurrencyCode.S;
                    break;
                }
                case T: {
                    converted[i] = CurrencyCode.T;
                    break;
                }
                case U: {
                    converted[i] = CurrencyCode.U;
                    break;
                }
                case V: {
                    converted[i] = CurrencyCode.V;
                    break;
                }
                case W: {
                    converted[i] = CurrencyCode.W;
                    break;
                }
                case X: {
                    converted[i] = CurrencyCode.X;
                    break;
                }
                case Y: {
                    converted[i] = CurrencyCode.Y;
                    break;
                }
                case Z: {
                    converted[i] = CurrencyCode.Z;
                    break;
                }
                // The named symbols below map one-to-one in the same way as the single letters
                // above. For example, {A, DOLLAR, DOT} converts to {CurrencyCode.A,
                // CurrencyCode.DOLLAR, CurrencyCode.DOT}.
                case RUPEE: {
                    converted[i] = CurrencyCode.RUPEE;
                    break;
                }
                case YEN: {
                    converted[i] = CurrencyCode.YEN;
                    break;
                }
                case POUND: {
                    converted[i] = CurrencyCode.POUND;
                    break;
                }
                case EURO: {
                    converted[i] = CurrencyCode.EURO;
                    break;
                }
                case WON: {
                    converted[i] = CurrencyCode.WON;
                    break;
                }
                case DIRHAM: {
                    converted[i] = CurrencyCode.DIRHAM;
                    break;
                }
                case RIYAL: {
                    converted[i] = CurrencyCode.RIYAL;
                    break;
                }
                case RIYAL_2: {
                    converted[i] = CurrencyCode.RIYAL_2;
                    break;
                }
                case DOLLAR: {
                    converted[i] = CurrencyCode.DOLLAR;
                    break;
                }
                case SPACE: {
                    converted[i] = CurrencyCode.SPACE;
                    break;
                }
                case SLASH_AND_DOT: {
                    converted[i] = CurrencyCode.SLASH_AND_DOT;
                    break;
                }
                case DOT: {
                    converted[i] = CurrencyCode.DOT;
                    break;
                }
                case YUAN: {
                    converted[i] = CurrencyCode.YUAN;
                    break;
                }
                // Any CharacterCode constant not listed above lands here and discards every
                // element converted so far. For example, a three-element input whose last element
                // is unlisted returns null rather than an array holding two values and a null.
                default: {
                    return null;
                }
            }
        }
        // This is reached only when every element matched a case, so no slot in the returned array
        // is null.
        return converted;
    }

    /**
     * Converts a card read status into the matching card result.
     * 将读卡状态转换为对应的CardResult
     *
     * @param response the status to convert, may be null
     * @return the matching CardResult, or null if the input is null or has
     *         no counterpart.
     */
    protected static CardResult toCardResult(CardReadStatus response) {
        // The null check has to come first, because the switch below would throw on a null
        // reference instead of yielding null.
        if (response == null) {
            return null;
        }
        // This starts as null and there is no default branch, so a CardReadStatus constant without
        // a case passes through the switch untouched and comes back as null.
        CardResult converted = null;
        switch (response) {
            // NONE is the one constant here that maps to a differently named value, NO_CARD. Every
            // other case keeps its name, so TAP_CARD_DETECTED becomes
            // CardResult.TAP_CARD_DETECTED.
            case NONE: {
                converted = CardResult.NO_CARD;
                break;
            }
            case ICC: {
                converted = CardResult.ICC;
                break;
            }
            case NOT_ICC: {
                converted = CardResult.NOT_ICC;
                break;
            }
            case BAD_SWIPE: {
                converted = CardResult.BAD_SWIPE;
                break;
            }
            case MCR: {
                converted = CardResult.MCR;
                break;
            }
            case MAG_HEAD_FAIL: {
                converted = CardResult.MAG_HEAD_FAIL;
                break;
            }
            case USE_ICC_CARD: {
                converted = CardResult.USE_ICC_CARD;
                break;
            }
            case TAP_CARD_DETECTED: {
                converted = CardResult.TAP_CARD_DETECTED;
                break;
            }
        }
        // A null result therefore means either a null input or an unmapped status, and callers
        // cannot tell the two apart from the return value alone.
        return converted;
    }

    /**
     * Converts a return code into the matching status code.
     *
     * 将返回代码转换为对应的状态代码
     *
     * @param response the return code to convert, may be null
     * @return the matching StatusCode, or null if the input is null or has
     *         no counterpart.
     */
    protected static StatusCode toStatusCode(ReturnCode response) {
        // Returning early on null keeps the switch on ReturnCode from throwing
        // NullPointerException.
        if (response == null) {
            return null;
        }
        // The six cases below map same-named constants one-to-one, so SUCCESS becomes
        // StatusCode.SUCCESS. Any ReturnCode outside those six leaves this variable null, because
        // there is no default branch.
        StatusCode converted = null;
        switch (response) {
            case SUCCESS: {
                converted = StatusCode.SUCCESS;
                break;
            }
            case TAG_NOT_FOUND: {
                converted = StatusCode.TAG_NOT_FOUND;
                break;
            }
            case LENGTH_INCORRECT: {
                converted = StatusCode.LENGTH_INCORRECT;
                break;
            }
            case TLV_INCORRECT: {
                converted = StatusCode.TLV_INCORRECT;
                break;
            }
            case TAG_INCORRECT: {
                converted = StatusCode.TAG_INCORRECT;
                break;
            }
            case BOOTLOADER_NOT_SUPPORT: {
                converted = StatusCode.BOOTLOADER_NOT_SUPPORT;
                break;
            }
        }
        // Callers should check for null before using the result, because null comes back both for
        // null input and for a return code with no matching status.
        return converted;
    }
}
