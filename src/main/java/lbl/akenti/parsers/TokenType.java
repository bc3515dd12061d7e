/*
 * Integer codes and spellings for every token kind, shared by implementing TokenType; TokenMap
 * maps the spellings to codes, and the scanner, parser, tree and evaluator switch on the codes.
 */
package lbl.akenti.parsers;

/**
 * A constants interface containing the integer symbolic values
 * for each of the expression tokens.
 */
public interface TokenType {
	/**
	 * TokenMap returns CONST for any string it lacks, so attribute names and values fall here.
	 */
	public static final int CONST = 0;
	public static final int AND = 1;
	public static final int OR = 2;
	public static final int NOT = 3;
	public static final int LPAREN = 4;
	public static final int RPAREN = 5;
	/**
	 * GT through NEQ must stay consecutive, because the parser accepts a comparison operator by
	 * checking GT <= type <= NEQ.
	 */
	public static final int GT = 6;
	public static final int GTE= 7;
	public static final int LT = 8;
	public static final int LTE = 9;
	public static final int EQ = 10;
	public static final int NEQ = 11;
	/**
	 * INVALID matches the empty string the scanner yields once tokens run out, which is how the
	 * parser detects end of input.
	 */
	public static final int INVALID = 12;
	/**
	 * No spelling maps to ENULL; the parser builds it for "" or "()", and evaluation treats it as
	 * true.
	 */
	public static final int ENULL = 13;
	/** 
	 * The string forms of the tokens.
	 */
	public static final String AND_STRING = "&&";
	public static final String OR_STRING = "||";
	public static final String NOT_STRING = "!";
	public static final String LPAREN_STRING = "(";
	public static final String RPAREN_STRING = ")";
	public static final String GT_STRING = ">";
	public static final String GTE_STRING = ">=";
	public static final String LT_STRING = "<";
	public static final String LTE_STRING = "<=";
	public static final String EQ_STRING = "=";
	public static final String NEQ_STRING = "!=";
	public static final String INVALID_STRING = "";
}
