package lbl.akenti.parsers;

/**
 * The parsing package's expression tree class.  This kind of tree is simple
 * binary with no interconnections.  The leaf nodes are really attributes, 
 * e.g. "certificate.city".  Operators are always reduced to a left and a 
 * right child or just the left if its a NOT.<p>
 * Class relies on package visibility to provide some tree-like
 * services to its clients, notably the ExpressionParser and ExpressionEvaluator.
 * <p>This class is immutable.
 *
 */
final class TreeNode implements TokenType {
	private int type;
	private String data;
	private TreeNode leftChild, rightChild;

	TreeNode(int t, String s) {
		this(t, s, null, null);
	}

	/**
	 * A CONST leaf has no children; a NOT has only a left child.
	 */
	TreeNode(int t, String s, TreeNode left, TreeNode right) {
		this.type = t;
		this.data = s;
		this.leftChild = left;
		this.rightChild = right;
	}

	/**
	 * Returns a deep copy of this instance.
	 */
	TreeNode deepCopy() {
		// Child nodes are copied recursively, but the data strings are shared.
		return new TreeNode(this.type, 
												this.data, 
												(this.leftChild != null ? this.leftChild.deepCopy() : null),
												(this.rightChild != null ? this.rightChild.deepCopy() : null));
	}

	/**
	 * Returns the tree's token type.
	 *
	 * @return one of the TokenType constants.
	 */
	int getTokenType() { return this.type; }

	/**
	 * Returns the tree's data, interpreted as a String.
	 *
	 * @return a string value for the data
	 */
	String getData() { return this.data; }

	/**
	 * Returns the tree's left child.
	 *
	 * @return a TreeNode or null for a leaf.
	 */
	TreeNode getLeftChild() { return this.leftChild; }

	/**
	 * Returns the tree's right child.
	 *
	 * @return a TreeNode or null for the NOT operator.
	 */
	TreeNode getRightChild() { return this.rightChild; }

	boolean isNull() {
		return this.type == ENULL;
	}

	/**
	 * Returns a String of the infix representation of the tree.
	 *
	 * @return string infix representation of this expression subtree.
	 */
	public String toString() {
		if (isNull()) {
			// A null expression prints as "()", which parses back to ENULL.
			return "()";
		}
		
		StringBuffer sb = new StringBuffer();
		toString(this, sb);
		return sb.toString();
	}

	private void toString(TreeNode n, StringBuffer sb) {
		switch (n.getTokenType()) {
		case CONST:
			sb.append(n.getData());
			break;
		case AND:
		case OR:
			// AND and OR are always parenthesised, so the output parses back with the same
			// grouping. Example: "( ( x = 1 ) && ( y = 2 ) )".
			sb.append("( ");
			toString(n.getLeftChild(), sb);
			sb.append(' ');
			sb.append(n.getData());
			sb.append(' ');
			toString(n.getRightChild(), sb);
			sb.append(" )");
			break;
		case NOT:
			n = n.getLeftChild();
			// A doubly negated operand prints as "! ( ! ( x = 1 ) )".
			if (n.getTokenType() == NOT) {
				sb.append("! ( ");
				toString(n, sb);
				sb.append(" )");
			} else {
				sb.append("! ");
				toString(n, sb);
			}
			break;
		case INVALID:
			throw new RuntimeException();
		default:
			// Comparisons print as "( attr op value )".
			sb.append("( ");
			toString(n.getLeftChild(), sb);
			sb.append(" ");
			sb.append(n.getData());
			sb.append(" ");
			toString(n.getRightChild(), sb);
			sb.append(" )");
		}
	}
}
