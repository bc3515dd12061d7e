package lbl.akenti.parsers;

import java.util.HashMap;

public class TokenMap implements TokenType {
	private static HashMap TYPES = new HashMap();
	static {
		TYPES.put(AND_STRING, new Integer(AND));
		TYPES.put(OR_STRING, new Integer(OR));
		TYPES.put(NOT_STRING, new Integer(NOT));
		TYPES.put(EQ_STRING, new Integer(EQ));
		TYPES.put(NEQ_STRING, new Integer(NEQ));
		TYPES.put(GT_STRING, new Integer(GT));
		TYPES.put(GTE_STRING, new Integer(GTE));
		TYPES.put(LT_STRING, new Integer(LT));
		TYPES.put(LTE_STRING, new Integer(LTE));
		TYPES.put(LPAREN_STRING, new Integer(LPAREN));
		TYPES.put(RPAREN_STRING, new Integer(RPAREN));
		// The empty string maps to INVALID; this is how the scanner's end marker is recognised.
		TYPES.put(INVALID_STRING, new Integer(INVALID));
	}

	/**
	 * Returns the integer of the token's type, one of the TokenType
	 * integer constants.
	 * 
	 * @param s the constant string to find the token type
	 * @return the integer equivalent to the string.
	 */
	public static int tokenType(String s) {
		// Any unlisted string, null included, is CONST, so attribute names and values need no
		// registration.
		Integer k = (Integer) TYPES.get(s);
		if (k == null) {
			return CONST;
		} else {
			return k.intValue();
		}
	}

	private TokenMap() {
	}
}
