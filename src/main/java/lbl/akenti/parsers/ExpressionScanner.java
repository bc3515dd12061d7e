package lbl.akenti.parsers;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Takes the expression string and puts it in a list.  Consecutive
 * constant tokens are joined with a single space.  If the advance()
 * method returns '', this is the same as null; the expression has
 * no more tokens.
 *
 */
final class ExpressionScanner implements TokenType {
	private ArrayList tokens;
	private String currentToken;
	private int currentIndex;

	/**
	 * The only constructor.  It does all the hard work for the parser.
	 *
	 * If the expression is not valid, most likely a ParseException will
	 * be thrown by the Expression constructor.
	 */
	ExpressionScanner(String expr) {
		this.tokens = new ArrayList();
		this.currentToken = null;
		this.currentIndex = -1;
		
		// Delimiters come back as tokens so two-character operators can be rebuilt. Space tokens
		// are dropped below.
		StringTokenizer st = new StringTokenizer(expr, " &!|=><()", true);
		int k = st.countTokens();
		if (k == 0) {
			return;
		}
		
		String[] tmp = new String[k];
		for (int i = 0; i < k; i++) {
			tmp[i] = st.nextToken();
		}
		
		// The last token is handled after the loop because pairing looks at i + 1. Example: "a>=b"
		// splits to [a, >, =, b] and gives [a, >=, b].
		int len = k - 1;
		for (int i = 0; i < len; i++) {
			switch (tmp[i].charAt(0)) {
			case ' ':
				break;
			case '!':
			case '<':
			case '>':
				if (tmp[i + 1].charAt(0) == '=') {
					this.tokens.add(tmp[i] + tmp[i + 1]);
					i++;
				} else {
					this.tokens.add(tmp[i]);
				}
				
				break;
			case '&':
			case '|':
				// & and | are always joined with the next token, whatever it is.
				this.tokens.add(tmp[i] + tmp[i + 1]);
				i++;
				break;
			default:
				this.tokens.add(tmp[i]);
			}
		}
		
		// The final token is kept unless it is a space. It is never paired.
		if (!tmp[len].equals(" ")) {
			this.tokens.add(tmp[len]);
		}
	}

	String getCurrentToken() {
		return this.currentToken;
	}

	String advance() {
		if (!hasMoreTokens()) {
			// "" marks end of input and maps to INVALID.
			this.currentToken = "";
			return "";
		}
		
		this.currentToken = (String) this.tokens.get(++(this.currentIndex));
		if (TokenMap.tokenType(this.currentToken) != CONST) {
			return this.currentToken;
		}
		
		if (peek() != CONST) {
			return this.currentToken;
		}
		
		// Consecutive CONST tokens are joined with single spaces. Example: "author city = x" gives
		// the current token "author city".
		StringBuffer sb = new StringBuffer(this.currentToken);
		do {
			sb.append(' ');
			sb.append(tokens.get(++(this.currentIndex)));
		} while (peek() == CONST);
		
		this.currentToken = sb.toString();
		return this.currentToken;
	}

	private boolean hasMoreTokens() {
		return (this.currentIndex + 1) < this.tokens.size();
	}

	/* a look ahead */
	private int peek() {
		int idx = this.currentIndex + 1;
		// Past the end this returns INVALID, which stops the join loop.
		return (idx == this.tokens.size()? INVALID 
						: TokenMap.tokenType((String) this.tokens.get(idx)));
	}

	/**
	 * The string representation is the tokens enclosed in square brackets.
	 */
	public String toString() {
		return this.tokens.toString();
	}
}
