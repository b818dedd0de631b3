/*
 * Immutable link between a numeric range and a CardType.
 */
package unnamed;

import com.ralnenor.util.CardType;

final class CardTypeRange {
	public final long rangeEnd;
	public final long rangeStart;
	public final CardType cardType;
	
	/**
	 * The end comes first and the start second; swapping the arguments silently flips the range.
	 */
	public CardTypeRange(final long rangeEnd, 
                         final long rangeStart, 
                         final CardType cardType) 
	{
		this.rangeEnd = rangeEnd;
		this.rangeStart = rangeStart;
		this.cardType = cardType;
	}
}
