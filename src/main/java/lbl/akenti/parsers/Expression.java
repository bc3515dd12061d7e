package lbl.akenti.parsers;

import java.text.ParseException;

/**
 * Class representing an expression tree.  This class holds a 
 * syntax tree for a parsed boolean expression.
 *
 */
public final class Expression {
	private TreeNode root;

	/**
	 * Constructs an Expression represented by the string, str.
	 *
	 * @param str the expression string
	 *
	 * @throws ParseException if there is a syntax error
	 */
	public Expression(String str) throws ParseException {
		ExpressionParser p = new ExpressionParser();
		this.root = p.parseExpression(str);
	}

	/**
	 * Lists the contents of the tree in infix order.
	 */
	public String toString() {
		return root.toString();
	}

	/**
	 * Returns if this instance represents a null expression tree.
	 * A null expression is represented by the string, "()" or the
	 * empty string.
	 *
	 * @return true if this expression is null.
	 */
	public boolean isNull() {
		return root.isNull();
	}

	/**
	 * Rejects null so that toString() and isNull() can always use root. Only the evaluator calls
	 * this, to wrap a reduced tree.
	 */
	Expression(TreeNode root) {
		if (root == null) {
			throw new IllegalArgumentException();
		}
		
		this.root = root;
	}

	TreeNode getRoot() {
		return root;
	}
}
