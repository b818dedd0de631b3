/*
 * Converts values between pairs of enums, and builds a cached int array for each source enum that
 * gives each constant a small case number, indexed by ordinal, so a switch can branch on a fixed
 * number whatever order the enum declares its constants in. Each getter builds its array on the
 * first call, stores it in a static field and returns that stored array on later calls. The three
 * converters call the private getters and turn the case number into a constant of the target enum.
 * A slot left at zero has no case and sends the switch to its default branch. Nothing here locks,
 * so several threads making a first call at once may each build their own array.
 */
package unnamed;

// Lazily built tables that map enum ordinals to the case numbers used by switch statements.
final class EnumOrdinalMaps {
  /**
   * Each of these fields caches one map and stays null until its getter first runs, so other code
   * should call the getter; reading the field directly before then gives null. The non-private
   * ones can be reached from the rest of the package.
   */
  static int[] inputModeMap;
  /**
   * Filled by getInputModeAltMap, whose case numbers differ from inputModeMap's even though the
   * constant names match.
   */
  static int[] inputModeAltMap;
  /**
   * Cache for CurrencySymbol case numbers 1 to 39; private, and read only by toCurrencySymbols
   * through its getter.
   */
  private static int[] fontCharMap;
  static int[] transactionTypeMap;
  /**
   * Cache for CardDetail case numbers; private, and read only by toCardReadResult.
   */
  private static int[] cardReadStatusMap;
  static int[] transactionOutcomeMap;
  static int[] pinEntryMap;
  static int[] printerStatusMap;
  /**
   * Cache for ErrorType case numbers; private, and read only by toTlvResult.
   */
  private static int[] tlvStatusMap;
  static int[] digitEntryMap;
  static int[] displayMessageMap;
  static int[] batteryLevelMap;
  static int[] errorCodeMap;
  static int[] inputSourceMap;
  /**
   * Builds a CurrencyCharacter array of the same length, one result per symbol in the same
   * position. For each symbol it looks up the case number in the font map and switches to the
   * target constant with the matching name. Null input gives null, and an empty array gives an
   * empty array. Example: {EURO, DOT} reads slots holding 30 and 38 and returns
   * {CurrencyCharacter.EURO, CurrencyCharacter.DOT}.
   */
  protected static CurrencyCharacter[] toCurrencySymbols(CurrencySymbol[] symbols)
  {
    if (symbols == null) return null;
    CurrencyCharacter[] result = new CurrencyCharacter[symbols.length];
    int index = 0;
    // A null element inside the array throws NullPointerException at ordinal(); only the array
    // itself is checked for null.
    while (index < symbols.length) {
      // getFontCharMap runs on every pass, but after the first call it returns the cached array
      // without rebuilding it.
      switch (getFontCharMap()[symbols[index].ordinal()]) {
        case 1:
          result[index] = CurrencyCharacter.A;
          break;
        case 2:
          result[index] = CurrencyCharacter.B;
          break;
        case 3:
          result[index] = CurrencyCharacter.C;
          break;
        case 4:
          result[index] = CurrencyCharacter.D;
          break;
        case 5:
          result[index] = CurrencyCharacter.E;
          break;
        case 6:
          result[index] = CurrencyCharacter.F;
          break;
        case 7:
          result[index] = CurrencyCharacter.G;
          break;
        case 8:
          result[index] = CurrencyCharacter.H;
          break;
        case 9:
          result[index] = CurrencyCharacter.I;
          break;
        case 10:
          result[index] = CurrencyCharacter.J;
          break;
        case 11:
          result[index] = CurrencyCharacter.K;
          break;
        case 12:
          result[index] = CurrencyCharacter.L;
          break;
        case 13:
          result[index] = CurrencyCharacter.M;
          break;
        case 14:
          // The lowercase n keeps that spelling in both enums, and case 14 is the only entry that
          // pairs them.
          result[index] = CurrencyCharacter.n;
          break;
        case 15:
          result[index] = CurrencyCharacter.O;
          break;
        case 16:
          result[index] = CurrencyCharacter.P;
          break;
        case 17:
          result[index] = CurrencyCharacter.Q;
          break;
        case 18:
          result[index] = CurrencyCharacter.R;
          break;
        case 19:
          result[index] = CurrencyCharacter.S;
          break;
        case 20:
          result[index] = CurrencyCharacter.T;
          break;
        case 21:
          result[index] = CurrencyCharacter.U;
          break;
        case 22:
          result[index] = CurrencyCharacter.V;
          break;
        case 23:
          result[index] = CurrencyCharacter.W;
          break;
        case 24:
          result[index] = CurrencyCharacter.X;
          break;
        case 25:
          result[index] = CurrencyCharacter.Y;
          break;
        case 26:
          result[index] = CurrencyCharacter.Z;
          break;
        case 27:
          result[index] = CurrencyCharacter.RUPEE;
          break;
        case 28:
          result[index] = CurrencyCharacter.YEN;
          break;
        case 29:
          result[index] = CurrencyCharacter.POUND;
          break;
        case 30:
          result[index] = CurrencyCharacter.EURO;
          break;
        case 31:
          result[index] = CurrencyCharacter.WON;
          break;
        case 32:
          result[index] = CurrencyCharacter.DIRHAM;
          break;
        case 33:
          result[index] = CurrencyCharacter.RIYAL;
          break;
        case 34:
          result[index] = CurrencyCharacter.RIYAL_2;
          break;
        case 35:
          result[index] = CurrencyCharacter.DOLLAR;
          break;
        case 36:
          result[index] = CurrencyCharacter.SPACE;
          break;
        case 37:
          result[index] = CurrencyCharacter.SLASH_AND_DOT;
          break;
        case 38:
          result[index] = CurrencyCharacter.DOT;
          break;
        case 39:
          result[index] = CurrencyCharacter.YUAN;
          break;
        // A case number of zero, meaning the symbol got no slot when the map was built, discards
        // all the characters converted so far and returns null for the whole call instead of
        // leaving a gap in the array.
        default:
          return null;
      };
      // Reached only after a case assigned a character, since default returns straight out of the
      // method.
      index++;
    }
    return result;
  }
  /**
   * Maps one CardDetail to a CardReadResult, and returns null for null input. NONE becomes
   * NO_CARD. NO_RESPONSE (case 7) and TRACK2_ONLY (case 8) have no branch, so like an unmapped
   * constant they return null.
   */
  protected static CardReadResult toCardReadResult(CardDetail detail)
  {
    if (detail == null) return null;
    // Starts as null so that any case number without a branch, including zero, falls through
    // default and returns null.
    CardReadResult result = null;
    switch (getCardReadStatusMap()[detail.ordinal()]) {
      case 1:
        result = CardReadResult.NO_CARD;
        break;
      case 2:
        result = CardReadResult.ICC;
        break;
      case 3:
        result = CardReadResult.NOT_ICC;
        break;
      case 4:
        result = CardReadResult.BAD_SWIPE;
        break;
      case 5:
        result = CardReadResult.MCR;
        break;
      case 6:
        result = CardReadResult.MAG_HEAD_FAIL;
        break;
      // Numbering jumps from 6 to 9 because 7 and 8 have no target constant here.
      case 9:
        result = CardReadResult.USE_ICC_CARD;
        break;
      case 10:
        result = CardReadResult.TAP_CARD_DETECTED;
        break;
      default:
    };
    return result;
  }
  /**
   * Maps one ErrorType to the TlvResult of the same name, with null giving null. For example,
   * TAG_NOT_FOUND's slot holds 2, which selects TlvResult.TAG_NOT_FOUND. Any slot left at zero
   * falls to default and returns null.
   */
  protected static TlvResult toTlvResult(ErrorType error)
  {
    if (error == null) return null;
    TlvResult result = null;
    // These case numbers must match the ones getTlvStatusMap stores; renumbering one side alone
    // sends values to the wrong result.
    switch (getTlvStatusMap()[error.ordinal()]) {
      case 1:
        result = TlvResult.SUCCESS;
        break;
      case 2:
        result = TlvResult.TAG_NOT_FOUND;
        break;
      case 3:
        result = TlvResult.LENGTH_INCORRECT;
        break;
      case 4:
        result = TlvResult.TLV_INCORRECT;
        break;
      case 5:
        result = TlvResult.TAG_INCORRECT;
        break;
      case 6:
        result = TlvResult.BOOTLOADER_NOT_SUPPORT;
        break;
      default:
    };
    return result;
  }
  /**
   * Every getter below follows the same pattern. It reads the field once into a local so the null
   * test and the return use one reference, and otherwise allocates a zeroed array sized by
   * allValues() and fills it. That array needs a slot for every ordinal, or a store throws
   * ArrayIndexOutOfBoundsException. Numbers here: SWIPE_OR_INSERT 1, SWIPE 2, INSERT 3, TAP 4.
   */
  static int[] getInputModeMap()
  {
    int[] cached = inputModeMap;
    if (cached != null) return cached;
    int[] map = new int[CheckCardMode.allValues().length];
    // If the loaded enum class lacks this constant, linking the reference throws NoSuchFieldError.
    // Catching it leaves the slot at zero, and because each store has its own try, the constants
    // after it are still mapped.
    try {
      map[CheckCardMode.INSERT.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CheckCardMode.SWIPE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CheckCardMode.TAP.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    // Stored only after every slot is filled. A call racing with this one can build and store its
    // own array with the same contents, and whichever store happens last stays.
    EnumOrdinalMaps.inputModeMap = map;
    return map;
  }
  /**
   * Uses different numbers from getInputModeMap: SWIPE 1, INSERT 2, TAP 3, SWIPE_OR_INSERT 4. A
   * switch written against one map gives wrong branches if handed the other.
   */
  static int[] getInputModeAltMap()
  {
    int[] cached = inputModeAltMap;
    if (cached != null) return cached;
    int[] map = new int[CardReadMode.allValues().length];
    try {
      map[CardReadMode.INSERT.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardReadMode.SWIPE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardReadMode.SWIPE_OR_INSERT.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardReadMode.TAP.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.inputModeAltMap = map;
    return map;
  }
  /**
   * Gives 39 constants the distinct numbers 1 to 39. Letters A to Z take 1 to 26 in alphabetical
   * order, with n at 14, and the named symbols take 27 to 39. The stores run alphabetically by
   * name rather than by number, which does not matter because each constant writes only its own
   * ordinal slot.
   */
  private static int[] getFontCharMap()
  {
    int[] cached = fontCharMap;
    if (cached != null) return cached;
    int[] map = new int[CurrencySymbol.allValues().length];
    try {
      map[CurrencySymbol.A.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.B.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.C.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.D.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.DIRHAM.ordinal()] = 32;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.DOLLAR.ordinal()] = 35;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.DOT.ordinal()] = 38;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.E.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.EURO.ordinal()] = 30;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.F.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.G.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.H.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.I.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.J.ordinal()] = 10;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.K.ordinal()] = 11;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.L.ordinal()] = 12;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.M.ordinal()] = 13;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.n.ordinal()] = 14;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.O.ordinal()] = 15;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.P.ordinal()] = 16;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.POUND.ordinal()] = 29;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.Q.ordinal()] = 17;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.R.ordinal()] = 18;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.RIYAL.ordinal()] = 33;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.RIYAL_2.ordinal()] = 34;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.RUPEE.ordinal()] = 27;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.S.ordinal()] = 19;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.SLASH_AND_DOT.ordinal()] = 37;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.SPACE.ordinal()] = 36;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.T.ordinal()] = 20;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.U.ordinal()] = 21;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.V.ordinal()] = 22;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.W.ordinal()] = 23;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.WON.ordinal()] = 31;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.X.ordinal()] = 24;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.Y.ordinal()] = 25;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.YEN.ordinal()] = 28;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.YUAN.ordinal()] = 39;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CurrencySymbol.Z.ordinal()] = 26;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.fontCharMap = map;
    return map;
  }
  /**
   * Numbers are GOODS 1, SERVICES 2, CASHBACK 3, INQUIRY 4, TRANSFER 5, PAYMENT 6, REFUND 7. A
   * TransactionType constant not listed keeps zero.
   */
  static int[] getTransactionTypeMap()
  {
    int[] cached = transactionTypeMap;
    if (cached != null) return cached;
    int[] map = new int[TransactionType.allValues().length];
    try {
      map[TransactionType.CASHBACK.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.GOODS.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.INQUIRY.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.PAYMENT.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.REFUND.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.SERVICES.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[TransactionType.TRANSFER.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.transactionTypeMap = map;
    return map;
  }
  /**
   * Gives the ten CardDetail constants the distinct numbers 1 to 10. Only eight of them have a
   * branch in toCardReadResult, so 7 (NO_RESPONSE) and 8 (TRACK2_ONLY) end up as null there.
   */
  private static int[] getCardReadStatusMap()
  {
    int[] cached = cardReadStatusMap;
    if (cached != null) return cached;
    int[] map = new int[CardDetail.allValues().length];
    try {
      map[CardDetail.BAD_SWIPE.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.ICC.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.MAG_HEAD_FAIL.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.MCR.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.NONE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.NOT_ICC.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.NO_RESPONSE.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.TAP_CARD_DETECTED.ordinal()] = 10;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.TRACK2_ONLY.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[CardDetail.USE_ICC_CARD.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.cardReadStatusMap = map;
    return map;
  }
  /**
   * Gives sixteen EmvResult constants the distinct numbers 1 to 16, starting APPROVED 1,
   * TERMINATED 2, DECLINED 3. A constant present in the enum but absent here keeps zero and
   * reaches only a default branch.
   */
  static int[] getTransactionOutcomeMap()
  {
    int[] cached = transactionOutcomeMap;
    if (cached != null) return cached;
    int[] map = new int[EmvResult.allValues().length];
    try {
      map[EmvResult.APPLICATION_BLOCKED.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.APPROVED.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.CANCEL.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.CAPK_FAIL.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.CARD_BLOCKED.ordinal()] = 11;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.CARD_NOT_SUPPORTED.ordinal()] = 12;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.CONDITION_NOT_SATISFIED.ordinal()] = 13;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.DECLINED.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.DEVICE_ERROR.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.ICC_CARD_REMOVED.ordinal()] = 10;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.INVALID_ICC_DATA.ordinal()] = 14;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.MISSING_MANDATORY_DATA.ordinal()] = 15;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.NOT_ICC.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.NO_EMV_APPS.ordinal()] = 16;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.SELECT_APP_FAIL.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[EmvResult.TERMINATED.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.transactionOutcomeMap = map;
    return map;
  }
  /**
   * Numbers run 1 to 8, with ENTERED 1, BYPASS 2, CANCEL 3 and INCORRECT_PIN last at 8. They are
   * numbered separately from the number-entry map, so BYPASS is 2 here but 5 in getDigitEntryMap.
   */
  static int[] getPinEntryMap()
  {
    int[] cached = pinEntryMap;
    if (cached != null) return cached;
    int[] map = new int[PinEntryResult.allValues().length];
    try {
      map[PinEntryResult.BYPASS.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.CANCEL.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.ENTERED.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.INCORRECT_PIN.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.KEY_ERROR.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.NO_PIN.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.TIMEOUT.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PinEntryResult.WRONG_PIN_LENGTH.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.pinEntryMap = map;
    return map;
  }
  /**
   * Numbers are SUCCESS 1, NO_PAPER 2, WRONG_CMD 3, OVERHEAT 4, PRINTER_ERROR 5.
   */
  static int[] getPrinterStatusMap()
  {
    int[] cached = printerStatusMap;
    if (cached != null) return cached;
    int[] map = new int[PrinterResult.allValues().length];
    try {
      map[PrinterResult.NO_PAPER.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PrinterResult.OVERHEAT.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PrinterResult.PRINTER_ERROR.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PrinterResult.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[PrinterResult.WRONG_CMD.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.printerStatusMap = map;
    return map;
  }
  /**
   * Numbers 1 to 6 run SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT,
   * BOOTLOADER_NOT_SUPPORT, which is the case order in toTlvResult.
   */
  private static int[] getTlvStatusMap()
  {
    int[] cached = tlvStatusMap;
    if (cached != null) return cached;
    int[] map = new int[ErrorType.allValues().length];
    try {
      map[ErrorType.BOOTLOADER_NOT_SUPPORT.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[ErrorType.LENGTH_INCORRECT.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[ErrorType.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[ErrorType.TAG_INCORRECT.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[ErrorType.TAG_NOT_FOUND.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[ErrorType.TLV_INCORRECT.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.tlvStatusMap = map;
    return map;
  }
  /**
   * Numbers are ENTERED 1, TIMEOUT 2, CANCEL 3, WRONG_LENGTH 4, BYPASS 5. TIMEOUT and CANCEL are
   * numbered differently here than in the PIN map.
   */
  static int[] getDigitEntryMap()
  {
    int[] cached = digitEntryMap;
    if (cached != null) return cached;
    int[] map = new int[NumberEntryResult.allValues().length];
    try {
      map[NumberEntryResult.BYPASS.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[NumberEntryResult.CANCEL.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[NumberEntryResult.ENTERED.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[NumberEntryResult.TIMEOUT.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[NumberEntryResult.WRONG_LENGTH.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.digitEntryMap = map;
    return map;
  }
  /**
   * Gives thirty-five DisplayText constants the distinct numbers 1 to 35, with none repeated. The
   * earlier numbers follow alphabetical order, and later-numbered entries such as
   * APPROVED_PLEASE_SIGN at 30 and MULTIPLE_CARDS_DETECTED at 35 sit among them by name.
   */
  static int[] getDisplayMessageMap()
  {
    int[] cached = displayMessageMap;
    if (cached != null) return cached;
    int[] map = new int[DisplayText.allValues().length];
    try {
      map[DisplayText.AMOUNT_OK_OR_NOT.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.APPROVED.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.APPROVED_PLEASE_SIGN.ordinal()] = 30;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.AUTHORISING.ordinal()] = 32;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.CALL_YOUR_BANK.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.CANCEL_OR_ENTER.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.CAPK_LOADING_FAILED.ordinal()] = 25;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.CARD_ERROR.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.DECLINED.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.ENTER_AMOUNT.ordinal()] = 28;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.ENTER_PIN.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.INCORRECT_PIN.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.INSERT_CARD.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.INSERT_OR_SWIPE_CARD.ordinal()] = 34;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 33;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.INSERT_OR_TAP_CARD.ordinal()] = 29;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.LAST_PIN_TRY.ordinal()] = 26;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.MULTIPLE_CARDS_DETECTED.ordinal()] = 35;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.NOT_ACCEPTED.ordinal()] = 10;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.ONLINE_REQUIRED.ordinal()] = 21;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.PIN_OK.ordinal()] = 11;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.PLEASE_WAIT.ordinal()] = 12;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.PROCESSING.ordinal()] = 22;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.PROCESSING_ERROR.ordinal()] = 13;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 18;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.REMOVE_CARD.ordinal()] = 14;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.SELECT_ACCOUNT.ordinal()] = 27;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.TAP_CARD_AGAIN.ordinal()] = 31;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.TRANSACTION_TERMINATED.ordinal()] = 19;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.TRY_AGAIN.ordinal()] = 17;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.TRY_ANOTHER_INTERFACE.ordinal()] = 20;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.USE_CHIP_READER.ordinal()] = 15;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.USE_MAG_STRIPE.ordinal()] = 16;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DisplayText.WELCOME.ordinal()] = 23;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.displayMessageMap = map;
    return map;
  }
  /**
   * Only two constants are numbered, LOW 1 and CRITICALLY_LOW 2. Any other BatteryStatus constant
   * keeps zero, so a switch on this map sends it to default.
   */
  static int[] getBatteryLevelMap()
  {
    int[] cached = batteryLevelMap;
    if (cached != null) return cached;
    int[] map = new int[BatteryStatus.allValues().length];
    try {
      map[BatteryStatus.CRITICALLY_LOW.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[BatteryStatus.LOW.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.batteryLevelMap = map;
    return map;
  }
  /**
   * Gives twenty-one DeviceError constants the distinct numbers 1 to 21, with UNKNOWN 1,
   * CMD_NOT_AVAILABLE 2 and TIMEOUT 3 first and FAIL_TO_START_SERIAL last at 21.
   */
  static int[] getErrorCodeMap()
  {
    int[] cached = errorCodeMap;
    if (cached != null) return cached;
    int[] map = new int[DeviceError.allValues().length];
    try {
      map[DeviceError.BTV2_ALREADY_STARTED.ordinal()] = 18;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.BTV4_ALREADY_STARTED.ordinal()] = 19;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.BTV4_NOT_SUPPORTED.ordinal()] = 20;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.CASHBACK_NOT_SUPPORTED.ordinal()] = 10;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.CMD_NOT_AVAILABLE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.COMM_ERROR.ordinal()] = 12;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.COMM_LINK_UNINITIALIZED.ordinal()] = 17;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.CRC_ERROR.ordinal()] = 11;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.DEVICE_BUSY.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.DEVICE_RESET.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.FAIL_TO_START_AUDIO.ordinal()] = 15;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.FAIL_TO_START_BTV2.ordinal()] = 13;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.FAIL_TO_START_BTV4.ordinal()] = 14;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.FAIL_TO_START_SERIAL.ordinal()] = 21;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.INPUT_INVALID.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.INPUT_INVALID_FORMAT.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.INPUT_OUT_OF_RANGE.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.INPUT_ZERO_VALUES.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 16;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.TIMEOUT.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[DeviceError.UNKNOWN.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.errorCodeMap = map;
    return map;
  }
  /**
   * Numbers are PHONE 1 and KEYPAD 2. Any other InputSource constant keeps zero.
   */
  static int[] getInputSourceMap()
  {
    int[] cached = inputSourceMap;
    if (cached != null) return cached;
    int[] map = new int[InputSource.allValues().length];
    try {
      map[InputSource.KEYPAD.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      map[InputSource.PHONE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    EnumOrdinalMaps.inputSourceMap = map;
    return map;
  }
}
