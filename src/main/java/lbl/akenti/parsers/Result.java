package lbl.akenti.parsers;

/**
 * A Wrapper class to return the Evaluator callback return 
 * value when we don't know what that value is.  This class
 * is immutable.
 *
 */
public final class Result {
	/**
	 * isTrue() and isFalse() test the content rather than identity, so new Result(Boolean.TRUE)
	 * also counts as true.
	 */
	public static Result TRUE = new Result(Boolean.TRUE);
	public static Result FALSE = new Result(Boolean.FALSE);
	public static Result NULL = new Result(null);
	private Object result;

	public Result() {
		this(null);
	}

	public Result(Object o) {
		this.result = o;
	}

	/**
	 * Returns a Reference to the enclosed object.
	 *
	 * @return an object representing the value of the reduction, an instance
	 * of Expression or a Boolean.
	 */
	public Object getValue() {
		return this.result;
	}

	public boolean isTrue() {
		return (this.result != null 
						&& this.result instanceof Boolean
						&& ((Boolean)this.result).booleanValue());
	}

	public boolean isFalse() {
		return (this.result != null 
						&& this.result instanceof Boolean
						&& !((Boolean)this.result).booleanValue());
	}

	/**
	 * Null means the callback left the comparison unreduced. It is neither true nor false.
	 */
	public boolean isNull() {
		return this.result == null;
	}
}
