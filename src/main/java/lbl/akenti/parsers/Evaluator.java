package lbl.akenti.parsers;

/**
 * The API for clients of the Expression parsing package.  Clients
 * implement this interface for callback and then use an ExpressionEvaluator
 * to actually do the work.  The evaluate() and reduce() callback methods 
 * implemented by the client must be able to handle the comparison 
 * operations on all the attributes referenced 
 * in the original expression string.  The callback API also supports 
 * partial evaluation, reduction, of an expression and returning the 
 * reduced expression for any attribute it doesn't recognize.<p>
 * Clients should not assume that a single instance can only refer to a
 * single expression and may be passed attributes from other expressions
 * during evaluation or reduction.<p>
 *
 */
public interface Evaluator {
	/**
	 * Evalutes a simple expression that involves an attribute of
	 * interest and an operator to a value.  If the attribute cannot
	 * be handled the method should return false.
	 *
	 * @param opType the type of expression.
	 * @param attr the attribute, is not a simple number but rather a
	 * 'name' such as "author.city" or an invalid name which the implementor
	 * should return false for.
	 * @param value the value, this should be treated as a string, even if it
	 * appears to be the constant, 'true', or the constant, 'false'.
	 *
	 * @return true if the statement represents a true statement; return
	 * false otherwise.
	 */
	public boolean evaluate(TokenType opType, String attr, String value);


	/**
	 * Reduces a simple expression that involves an attribute of
	 * interest and an operator to a value.  The reduced expression
	 * can include undefined or unknown attribtues (for example, 
	 * "author.department > 10) in the reduced expression.
	 *
	 * @param opType the type of expression.
	 * @param attr the attribute, is not a simple number but rather a
	 * 'name' such as "author.city" or an invalid name which the implementor
	 * should return a Result object of type Expression for.  This new
	 * Expression is usually the original one.
	 * @param value the value, this should be treated as a string, even if it
	 * appears to be the constant, 'true', or the constant, 'false'.
	 *
	 * @return A Result object.  To return true, use Result.TRUE; to return
	 * false, use Result.FALSE.  
	 * For an invalid or missing attribute, 
	 * return an object of Result with an Expression object composed of the
	 * original string and containing, preferably, the smallest sub-tree 
	 * necessary.
	 *
	 */
	public Result reduce(TokenType opType, String attr, String value);
}
