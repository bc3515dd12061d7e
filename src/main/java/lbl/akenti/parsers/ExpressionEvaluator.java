package lbl.akenti.parsers;

/**
 * This evaluates the expression in a recursive descent fashion.  It follows
 * a depth first walk of the expression tree.  Subclasses should override
 * the evaluate(int, String, String) and reduce(int, String, String) methods.
 * By default the first throws UnsupportedOperationException and the second
 * returns Result.NULL.
 *
 */
public class ExpressionEvaluator implements TokenType {
	public ExpressionEvaluator() {
	}

	/**
	 * This is a 'helper' method for evaluating one comparison node of
	 * the expression tree.  This should be overridden
	 * to provide the real evaluation behavior required.  
	 *
	 * @param type the token type of the operation in the expression tree
	 * node.
	 * @param name the left side child of the expression tree for this node
	 * @param value right side child of the expression tree for this node
	 * @return true or false, depending on whether the operation is true or false.
	 * @throws UnsupportedOperationException if the evaluation cannot be handled.
	 */
	public boolean evaluate(int type, String name, String value) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This is a 'helper' method for reducing one comparison node of
	 * the expression tree.  This should be overridden
	 * to provide the real reduction behavior required.  The default 
	 * implementation is to return Result.NULL, which leaves the node
	 * unreduced.
	 *
	 * @param type the token type of the operation in the expression tree
	 * node.
	 * @param name the left side child of the expression tree for this node
	 * @param value right side child of the expression tree for this node
	 * @return a Result object that represents the reduced state of the node.
	 */
	public Result reduce(int type, String name, String value) {
		return Result.NULL;
	}

	/**
	 * Evaluates the Expression, expr.
	 *
	 * @param expr the Expression and assumed a valid Expression.
	 * @return true or false depending on the result of the evaluated Expression.
	 */
	public boolean evaluate(Expression expr) {
		return evaluate(expr.getRoot());
	}

	/**
	 * Reduces an Expression given the Expression, expr.  A silent assumption 
	 * here is that expr is a valid expression.
	 *
	 * @param expr a valid Expression
	 *
	 * @return a Result.  If the expression was able to be reduced to a true
	 * or false value, a Result holding a Boolean is returned, which can be
	 * interrogated by calling Result.isTrue() or Result.isFalse().  Otherwise,
	 * the Result holds the reduced Expression.
	 */
	public Result reduce(Expression expr) {
		// The tree-level reduce returns a Result holding a bare TreeNode when the expression is
		// only partly reduced. It is wrapped back into an Expression here. A Boolean result is
		// returned unchanged.
		Result ret = reduce(expr.getRoot());
		Object o = ret.getValue();
		if (o instanceof TreeNode) {
			return new Result(new Expression((TreeNode) o));
		}
		
		return ret;
	}

	private boolean evaluate(TreeNode node) {
		int type = node.getTokenType();
		switch (type) {
		case AND:
			return (evaluate(node.getLeftChild()) &&	evaluate(node.getRightChild()));
		case OR:
			return (evaluate(node.getLeftChild()) ||	evaluate(node.getRightChild()));
		case NOT:
			return (!evaluate(node.getLeftChild()));
		// An empty expression ("" or "()") evaluates to true.
		case ENULL:
			return true;
		// Operand leaves are read through their parent comparison, so a CONST or INVALID node
		// reached on its own throws.
		case INVALID:
		case CONST:
			throw new RuntimeException();
		// Every other type is a comparison (GT..NEQ). Its two CONST children give the attribute
		// name and the value for the callback.
		default:
			return evaluate(node.getTokenType(), 
															node.getLeftChild().getData(), 
															node.getRightChild().getData());
		}
	}

	Result reduce(TreeNode node) {
		int type = node.getTokenType();
		Result ret;
		switch (type) {
		case AND: {
			Result ret1 = reduce(node.getLeftChild());
			// If the left side is false, the right side is never reduced. If it is true, the AND
			// reduces to whatever the right side reduces to.
			if (ret1.isFalse()) {
				return ret1;
			} else if (ret1.isTrue()) {
				return reduce(node.getRightChild());
			}
			
			Result ret2 = reduce(node.getRightChild());
			if (ret2.isFalse()) {
				return ret2;
			} else if (ret2.isTrue()) {
				// The right side is true, so the AND reduces to the left side's partial result.
				return ret1;
			}
			
			// Both sides are unresolved, so both hold TreeNodes. A new AND is built from the
			// reduced subtrees; the original node is not modified.
			TreeNode n1 = (TreeNode) ret1.getValue();
			TreeNode n2 = (TreeNode) ret2.getValue();
			return new Result(new TreeNode(AND, AND_STRING, n1, n2));
		} case OR:
			ret = reduce(node.getLeftChild());
			// Mirrors AND. A true left side skips the right side; a false left side leaves only
			// the right.
			if (ret.isTrue()) {
				return ret;
			} else if (ret.isFalse()) {
				return reduce(node.getRightChild());
			}
			
			Result ret2 = reduce(node.getRightChild());
			if (ret2.isTrue()) {
				return ret2;
			} else if (ret2.isFalse()) {
				return ret;
			}
			
			TreeNode n1 = (TreeNode) ret.getValue();
			TreeNode n2 = (TreeNode) ret2.getValue();
			return new Result(new TreeNode(OR, OR_STRING, n1, n2));
		case NOT:
			ret = reduce(node.getLeftChild());
			if (ret.isTrue()) {
				return Result.FALSE;
			} else if (ret.isFalse()) {
				return Result.TRUE;
			}
			
			// The operand is unresolved, so NOT wraps its reduced subtree with a null right child.
			n1 = (TreeNode) ret.getValue();
			return new Result(new TreeNode(NOT, NOT_STRING, n1, null));
		case CONST:
		case INVALID:
			throw new RuntimeException();
		case ENULL:
			// An empty expression reduces to true, as in evaluate.
			return Result.TRUE;
		default:
			ret = reduce(node.getTokenType(), 
									 node.getLeftChild().getData(),
									 node.getRightChild().getData());
			// Result.NULL from the callback keeps this comparison node as it is.
			if (ret.isNull()) {
				return new Result(node);
			} else if (!ret.isFalse() && !ret.isTrue()) {
				// A non-Boolean, non-null callback result must be an Expression. Any other type
				// throws ClassCastException here.
				Expression expr = (Expression) ret.getValue();
				return new Result(expr.getRoot());
			} else {
				return ret;
			}
		}
	}
}
