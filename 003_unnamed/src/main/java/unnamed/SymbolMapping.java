/*
 * Converts arrays of CurrencyCharacter constants into CurrencySymbol arrays, element by element.
 * toCurrencySymbols looks up each element's ordinal in a table from sourceOrdinalMap, which gives
 * each listed constant a case number from 1 to 39, and then switches on that number. Both tables
 * are kept in static fields and built on first request. A second table, for TransactionType, is
 * built the same way and is visible to other code in the package.
 */
package unnamed;

/**
 * Maps currency characters to their currency symbols.
 */
final class SymbolMapping {

	/**
	 * Returns null if the input is null or contains a character without a symbol.
	 */
	protected static CurrencySymbol[] toCurrencySymbols(CurrencyCharacter[] source) {
		// Stays null when source is null; otherwise it becomes an array of the same length, so an
		// empty source gives an empty array rather than null.
		CurrencySymbol[] target = null;
		if (source != null) {
			target = new CurrencySymbol[source.length];
			for (int i=0; i<source.length; i++) {
				// The ordinal goes through the table instead of being switched on directly, so the
				// case numbers do not depend on the declaration order of CurrencyCharacter. For
				// example, for source {A, EURO}, A's slot holds 1, giving CurrencySymbol.A, and
				// EURO's slot holds 30, giving CurrencySymbol.EURO. A null element makes ordinal()
				// throw NullPointerException.
				switch(sourceOrdinalMap()[source[i].ordinal()]) {
					case 1 : target[i] = CurrencySymbol.A; break;
					case 2 : target[i] = CurrencySymbol.B; break;
					case 3 : target[i] = CurrencySymbol.C; break;
					case 4 : target[i] = CurrencySymbol.D; break;
					case 5 : target[i] = CurrencySymbol.E; break;
					case 6 : target[i] = CurrencySymbol.F; break;
					case 7 : target[i] = CurrencySymbol.G; break;
					case 8 : target[i] = CurrencySymbol.H; break;
					case 9 : target[i] = CurrencySymbol.I; break;
					case 10 : target[i] = CurrencySymbol.J; break;
					case 11 : target[i] = CurrencySymbol.K; break;
					case 12 : target[i] = CurrencySymbol.L; break;
					case 13 : target[i] = CurrencySymbol.M; break;
					case 14 : target[i] = CurrencySymbol.n; break;
					case 15 : target[i] = CurrencySymbol.O; break;
					case 16 : target[i] = CurrencySymbol.P; break;
					case 17 : target[i] = CurrencySymbol.Q; break;
					case 18 : target[i] = CurrencySymbol.R; break;
					case 19 : target[i] = CurrencySymbol.S; break;
					case 20 : target[i] = CurrencySymbol.T; break;
					case 21 : target[i] = CurrencySymbol.U; break;
					case 22 : target[i] = CurrencySymbol.V; break;
					case 23 : target[i] = CurrencySymbol.W; break;
					case 24 : target[i] = CurrencySymbol.X; break;
					case 25 : target[i] = CurrencySymbol.Y; break;
					case 26 : target[i] = CurrencySymbol.Z; break;
					case 27 : target[i] = CurrencySymbol.RUPEE; break;
					case 28 : target[i] = CurrencySymbol.YEN; break;
					case 29 : target[i] = CurrencySymbol.POUND; break;
					case 30 : target[i] = CurrencySymbol.EURO; break;
					case 31 : target[i] = CurrencySymbol.WON; break;
					case 32 : target[i] = CurrencySymbol.DIRHAM; break;
					case 33 : target[i] = CurrencySymbol.RIYAL; break;
					case 34 : target[i] = CurrencySymbol.RIYAL_2; break;
					case 35 : target[i] = CurrencySymbol.DOLLAR; break;
					case 36 : target[i] = CurrencySymbol.SPACE; break;
					case 37 : target[i] = CurrencySymbol.SLASH_AND_DOT; break;
					case 38 : target[i] = CurrencySymbol.DOT; break;
					case 39 : target[i] = CurrencySymbol.YUAN; break;
					// Reached when a slot in the table is still 0, meaning that constant got no
					// number; the whole conversion is abandoned and any entries already filled are
					// discarded.
					default : return null;
				}
			}
		}
		// At this point every element has matched one of the 39 cases.
		return target;
	}
	
	/** Cached switch map for currency character ordinals. */
	private static int[] sourceOrdinals;
	/** Cached switch map for transaction type ordinals. */
	static int[] transactionOrdinals;
	
	/* Auto-generated switch map */
	private static int[] sourceOrdinalMap() {
		 // Later calls reuse the cached table. There is no locking, so concurrent first calls may
		 // each build a table, and those tables have the same contents.
		 if (sourceOrdinals != null) {
			return sourceOrdinals;
		}
		// Sized to the number of CurrencyCharacter constants at run time. Java zero-fills it, and
		// 0 matches no case, so any constant not assigned below falls to the default branch.
		int[] tmpSourceOrdinals = new int[CurrencyCharacter.values().length];
		try {
			// Each assignment sits in its own try so that, if a named constant is absent from
			// CurrencyCharacter at run time, the NoSuchFieldError only leaves that slot at 0 and
			// the remaining assignments still run. The assignments are listed alphabetically by
			// constant name, which is unrelated to their case numbers.
			tmpSourceOrdinals[CurrencyCharacter.A.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.B.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.C.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.D.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.DIRHAM.ordinal()] = 32;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.DOLLAR.ordinal()] = 35;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.DOT.ordinal()] = 38;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.E.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.EURO.ordinal()] = 30;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.F.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.G.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.H.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.I.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.J.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.K.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.L.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.M.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.n.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.O.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.P.ordinal()] = 16;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.POUND.ordinal()] = 29;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.Q.ordinal()] = 17;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.R.ordinal()] = 18;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.RIYAL.ordinal()] = 33;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.RIYAL_2.ordinal()] = 34;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.RUPEE.ordinal()] = 27;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.S.ordinal()] = 19;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.SLASH_AND_DOT.ordinal()] = 37;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.SPACE.ordinal()] = 36;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.T.ordinal()] = 20;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.U.ordinal()] = 21;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.V.ordinal()] = 22;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.W.ordinal()] = 23;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.WON.ordinal()] = 31;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.X.ordinal()] = 24;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.Y.ordinal()] = 25;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.YEN.ordinal()] = 28;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.YUAN.ordinal()] = 39;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpSourceOrdinals[CurrencyCharacter.Z.ordinal()] = 26;
		}
		catch (NoSuchFieldError e) {}
		// Stored only after all assignments, so within a thread the cache check above returns the
		// completed table on every later call.
		sourceOrdinals = tmpSourceOrdinals;
		return tmpSourceOrdinals;
	}
	
	/* Auto-generated switch map */
	static int[] transactionOrdinalMap() {
		// Uses the same lazy caching as sourceOrdinalMap, but the field is package-visible, so
		// other code in the package can read or assign it directly.
		if (transactionOrdinals != null) {
			return transactionOrdinals;
		}
		// Case numbers assigned are GOODS 1, SERVICES 2, CASHBACK 3, INQUIRY 4, TRANSFER 5,
		// PAYMENT 6 and REFUND 7. Any other TransactionType constant keeps 0, which a switch using
		// this table would send to its default branch.
		int[] tmpTransactionOrdinals = new int[TransactionType.values().length];
		try {
			tmpTransactionOrdinals[TransactionType.CASHBACK.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.GOODS.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.INQUIRY.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.PAYMENT.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.REFUND.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.SERVICES.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try {
			tmpTransactionOrdinals[TransactionType.TRANSFER.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		transactionOrdinals = tmpTransactionOrdinals;
		return tmpTransactionOrdinals;
	}
	
}
