/*
 * Evaluates a condition by recursive descent over one cursor, pos. parseOr calls parseAnd, which
 * calls parseNot; parseNot handles !, parentheses and one comparison or bare value. Every token is
 * read through take, which skips spaces first.
 */
package com.lorrazo.ba.ctact;

/**
 * 条件表达式求值（cv_execwhen、cmd://abort_if/ 的 test），表达式中的 ${...} 已先替换。
 * Supports || && ! ( ), comparisons == != > < >= <= (numeric when both sides are numbers) on
 * 'quoted' or "quoted" strings and bare words. A lone value is true unless it is empty, "0" or
 * "false".
 */
public class CtAcExprHelper {
	private String expr;
	private int pos;

	private CtAcExprHelper(String expr) {
		this.expr = expr;
	}

	public static boolean evalExpr(String expr) {
		if (expr == null)
			return false;
		return new CtAcExprHelper(expr).parseOr();
	}

	private boolean parseOr() {
		boolean ret = parseAnd();
		while (take("||"))
			ret = parseAnd() || ret;
		return ret;
	}

	private boolean parseAnd() {
		boolean ret = parseNot();
		while (take("&&"))
			ret = parseNot() && ret;
		return ret;
	}

	private boolean parseNot() {
		if (take("!") )
			return !parseNot();
		if (take("(")) {
			boolean ret = parseOr();
			take(")");
			return ret;
		}
		String left = parseValue();
		// Two-character operators are tried first, so "a>=1" is not read as ">" followed by "=1".
		for (String op : new String[]{"==", "!=", ">=", "<=", ">", "<"}) {
			if (take(op)) {
				int cmp = compare(left, parseValue());
				return op.equals("==") ? cmp == 0 : op.equals("!=") ? cmp != 0 : op.equals(">=") ? cmp >= 0
						: op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp < 0;
			}
		}
		return !(left.length() == 0 || left.equals("0") || left.equalsIgnoreCase("false"));
	}

	private String parseValue() {
		skipBlanks();
		if (pos < expr.length() && (expr.charAt(pos) == '\'' || expr.charAt(pos) == '"')) {
			char q = expr.charAt(pos);
			// An unclosed quote runs to the end of the expression.
			int end = expr.indexOf(q, pos + 1);
			if (end < 0)
				end = expr.length();
			String ret = expr.substring(pos + 1, end);
			pos = Math.min(end + 1, expr.length());
			return ret;
		}
		int start = pos;
		while (pos < expr.length() && "=!<>&|() ".indexOf(expr.charAt(pos)) < 0)
			pos++;
		return expr.substring(start, pos);
	}

	private static int compare(String a, String b) {
		try {
			// Numbers compare by value: "10" > "9" is true, although as strings "10" sorts first.
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private boolean take(String token) {
		skipBlanks();
		// A "!" that starts "!=" is left for the comparison operator.
		if (expr.startsWith(token, pos) && !(token.equals("!") && expr.startsWith("!=", pos))) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private void skipBlanks() {
		while (pos < expr.length() && expr.charAt(pos) == ' ')
			pos++;
	}
}
