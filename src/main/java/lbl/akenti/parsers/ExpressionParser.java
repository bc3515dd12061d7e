package lbl.akenti.parsers;

import java.text.ParseException;

import lbl.akenti.util.ParsingException;

/**
 * The class which generates the Expression tree given the input 
 * expression string.
 * <pre>
 * expression -&gt; orExpression
 * orExpression -&gt; andExpression | andExpression || orExpression
 * andExpression -&gt; notExpression | notExpression && andExpression
 * notExpression -&gt; parenExpression | ! notExpression
 * parenExpression -&gt; constExpression | (orExpression)
 * </pre>
 */
final class ExpressionParser implements TokenType {
	private ExpressionScanner sc;

	ExpressionParser() {
	}

	/**
	 * Parses the expression contained in s.
	 * 
	 * @param s the Expression's string representation
	 * @return the root of the tree built from the expression's string.
	 * @throws ParseException if there is a syntax error.
	 */
	TreeNode parseExpression(String s) throws ParseException {
		// "" and "()" become a single ENULL node without scanning.
		if (s.equals("") || s.equals("()")) {
			return new TreeNode(ENULL, "");
		}
		
		this.sc = new ExpressionScanner(s);
		this.sc.advance();
		TreeNode n = orExpr();
		// the whole input must have been consumed
		if (TokenMap.tokenType(this.sc.getCurrentToken()) != INVALID) {
			throw new ParsingException("Did not expect a right paren");
		}
		
		return n;
	}

	/* orExpr -> andExpr | andExpr "||" orExpr */
	private TreeNode orExpr() throws ParseException {
		TreeNode n = andExpr();
		String token = this.sc.getCurrentToken();
		if (TokenMap.tokenType(token) == OR) {
			this.sc.advance();
			// Right recursion makes "a||b||c" build OR(a, OR(b, c)).
			n = new TreeNode(OR, OR_STRING, n, orExpr());
		}
		
		return n;
	}

	/* andExpr -> notExpr | notExpr "&&" andExpr */
	private TreeNode andExpr() throws ParseException{
		TreeNode n = notExpr();
		String s = this.sc.getCurrentToken();
		if (TokenMap.tokenType(s) == AND) {
			this.sc.advance();
			n = new TreeNode(AND, AND_STRING, n, andExpr());
		}
		
		return n;
	}

	/* notExpr -> parenExpr | "!" notExpr */
	private TreeNode notExpr() throws ParseException{
		String s = this.sc.getCurrentToken();
		if (TokenMap.tokenType(s) == NOT) {
			this.sc.advance();
			// NOT uses only the left child.
			return new TreeNode(NOT, NOT_STRING, notExpr(), null);
		}
		
		return parenExpr();
	}

	/* parenExpr -> constExpr | (orExpr) */
	private TreeNode parenExpr() throws ParseException {
		String token = this.sc.getCurrentToken();
		TreeNode node ;
		switch (TokenMap.tokenType(token)) {
		case CONST: {
			String first = this.sc.getCurrentToken();
			// The attribute may be several words that the scanner has already joined into one
			// token.
			token = this.sc.advance();
			int type = TokenMap.tokenType(token);
			/*
			* type is >= GT and <= NEQ which allows GT,
			* GTE, LT, LTE, EQ, and NEQ 
			*/
			if (type >= GT && type <= NEQ) {
				String second = this.sc.advance();
				// A missing value leaves "" as the token, which maps to INVALID, so this throws.
				if (TokenMap.tokenType(second) == CONST) {
					node = new TreeNode(type, token, 
															new TreeNode(CONST, first),
															new TreeNode(CONST, second));
				} else {
					throw new ParsingException("Expected a value for " + first);
				}
			} else {
				throw new ParsingException("Expected equality testing "
																	 + "operator after" + first);
			}
			break;
		} case LPAREN:
			this.sc.advance();
			node = orExpr();
			token = this.sc.getCurrentToken();
			if (TokenMap.tokenType(token) != RPAREN) {
				throw new ParsingException("Expected right paren");
			}
			break;
		default:
			throw new ParsingException("Expected a left paren or an attribute");
		}
		
		// Both branches leave the last consumed token (the value or ")") current, so a single
		// advance moves past it.
		this.sc.advance();
		return node;
	}
}
