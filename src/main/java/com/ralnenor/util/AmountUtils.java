/*
 * Converts dollar amounts to integer cents by scaling by 100 and rounding half to even, so 0.125
 * becomes 12 and 0.375 becomes 38.
 */
package com.ralnenor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public final
class AmountUtils {
	
	public static Integer amountToCents( HashMap dollarAmount ){
		// The map's "amount" must be a Double: a missing key throws NullPointerException on
		// unboxing, and another type throws ClassCastException.
		double amount = 100.0 * (Double) dollarAmount.get("amount");
		
		BigDecimal amountBD = BigDecimal.valueOf(amount);
		
		
		return amountBD.setScale(0, RoundingMode.HALF_EVEN).intValue();
	}
	
	public static Integer toCents( double dollarAmount ){
		double amount = 100.0 * dollarAmount;
		
		BigDecimal amountBD = BigDecimal.valueOf(amount);
		
		return amountBD.setScale(0, RoundingMode.HALF_EVEN).intValue();
	}
}
