/* Stand-in for the host's expression evaluator of WMI monitors: converts an infix expression over WMI property names
 * into postfix tokens and evaluates them with the collected values.
 * Tokens: numbers; variables (letters, digits, _); special variables starting with '$' ($DELTA_TIME, $POLL_PERIOD),
 * whose values the caller puts in the value map; binary operators + - * / ^ % < > | : ,; functions max(a,b), min(a,b),
 * sum(x); parentheses; unary minus ("-x" gives "0", "x", "-").
 * $DELTA is a prefix: in the postfix it is followed by the variable it applies to ("$DELTA(x)" gives "$DELTA", "x");
 * the caller has already replaced x with its delta, so $DELTA x evaluates to x.
 * Meanings: < and > give 1 or 0; a|b gives 1 when a or b is non-zero, else 0; a:b gives a when a is non-zero, else b;
 * a top-level list "a,b" gives its last value (the caller drops a leading instance column such as "Name");
 * sum of a variable holding several values (a Collection) adds them up, elsewhere the first of them is used. */
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ExpressionEvaluator {

	private static final String BINARY_OPERATORS = "+-*/^%<>|:,";
	private static final String DELTA = "$DELTA";
	private static final String UNARY_MINUS = "u-";

	public ExpressionEvaluator() {
	}

	/** Postfix tokens of the infix expression (an empty Vector for null); unbalanced parentheses are ignored. */
	public Vector convert_toPostFix(String expression) {
		Vector<String> postFix = new Vector<>();
		if (expression == null) {
			return postFix;
		}
		List<String> tokens = tokenize(expression);
		List<String> stack = new ArrayList<>();
		String previous = null;
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			String next = (i + 1 < tokens.size()) ? tokens.get(i + 1) : null;
			if (isFunction(token) && "(".equals(next)) {
				stack.add(token);
			} else if (token.equals(DELTA)) {
				postFix.add(token);
			} else if (token.equals("(")) {
				stack.add(token);
			} else if (token.equals(")")) {
				popUntilOpenParenthesis(stack, postFix);
				if (!stack.isEmpty() && stack.get(stack.size() - 1).equals("(")) {
					stack.remove(stack.size() - 1);
					if (!stack.isEmpty() && isFunction(stack.get(stack.size() - 1))) {
						postFix.add(stack.remove(stack.size() - 1));
					}
				}
			} else if (token.equals(",") && isFunctionArgument(stack)) {
				popUntilOpenParenthesis(stack, postFix);
			} else if (token.equals("-") && isUnaryPosition(previous)) {
				postFix.add("0");
				stack.add(UNARY_MINUS);
			} else if (isBinaryOperator(token)) {
				while (!stack.isEmpty() && isStackOperator(stack.get(stack.size() - 1))) {
					String top = stack.get(stack.size() - 1);
					int topPrecedence = precedence(top);
					int precedence = precedence(token);
					if (topPrecedence > precedence || (topPrecedence == precedence && !token.equals("^"))) {
						postFix.add(output(stack.remove(stack.size() - 1)));
					} else {
						break;
					}
				}
				stack.add(token);
			} else {
				postFix.add(token);
			}
			previous = token;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).equals("(")) {
				postFix.add(output(stack.get(i)));
			}
		}
		return postFix;
	}

	/** Value of the postfix expression with the variables' values (Strings, or Collections of values); null when a
	 * variable is missing or not numeric, the expression is malformed or the result is not a finite number. */
	public Double evaluateExpr(Vector postFix, HashMap variableValues) {
		if (postFix == null || postFix.isEmpty()) {
			return null;
		}
		List<double[]> stack = new ArrayList<>();
		for (Object element : postFix) {
			String token = String.valueOf(element);
			if (token.equals(DELTA)) {
				continue;
			}
			if (isValidNumericVal(token)) {
				stack.add(new double[] {Double.parseDouble(token.trim())});
			} else if (token.equals(",")) {
				if (stack.isEmpty()) {
					return null;
				}
				double[] last = stack.remove(stack.size() - 1);
				if (!stack.isEmpty()) {
					stack.remove(stack.size() - 1);
				}
				stack.add(last);
			} else if (isBinaryOperator(token) || token.equals("max") || token.equals("min")) {
				if (stack.size() < 2) {
					return null;
				}
				double b = stack.remove(stack.size() - 1)[0];
				double a = stack.remove(stack.size() - 1)[0];
				stack.add(new double[] {apply(token, a, b)});
			} else if (token.equals("sum")) {
				if (stack.isEmpty()) {
					return null;
				}
				double total = 0;
				for (double value : stack.remove(stack.size() - 1)) {
					total += value;
				}
				stack.add(new double[] {total});
			} else {
				double[] values = variableValue(variableValues, token);
				if (values == null) {
					return null;
				}
				stack.add(values);
			}
		}
		if (stack.size() != 1) {
			return null;
		}
		double result = stack.get(0)[0];
		return (Double.isNaN(result) || Double.isInfinite(result)) ? null : Double.valueOf(result);
	}

	public boolean isValidNumericVal(String value) {
		if (value == null) {
			return false;
		}
		try {
			double number = Double.parseDouble(value.trim());
			return !Double.isNaN(number) && !Double.isInfinite(number);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Whether the token is an operator: a binary operator or max / min. */
	public boolean oper(String token) {
		return isBinaryOperator(token) || "max".equals(token) || "min".equals(token);
	}

	private static double apply(String operator, double a, double b) {
		switch (operator) {
			case "+": return a + b;
			case "-": return a - b;
			case "*": return a * b;
			case "/": return a / b;
			case "%": return a % b;
			case "^": return Math.pow(a, b);
			case "<": return (a < b) ? 1 : 0;
			case ">": return (a > b) ? 1 : 0;
			case "|": return (a != 0 || b != 0) ? 1 : 0;
			case ":": return (a != 0) ? a : b;
			case "max": return Math.max(a, b);
			case "min": return Math.min(a, b);
			default: return Double.NaN;
		}
	}

	private double[] variableValue(HashMap variableValues, String name) {
		Object value = (variableValues == null) ? null : variableValues.get(name);
		if (value instanceof Collection) {
			Collection values = (Collection) value;
			if (values.isEmpty()) {
				return null;
			}
			double[] numbers = new double[values.size()];
			int i = 0;
			for (Object each : values) {
				if (each == null || !isValidNumericVal(each.toString())) {
					return null;
				}
				numbers[i++] = Double.parseDouble(each.toString().trim());
			}
			return numbers;
		}
		if (value == null || !isValidNumericVal(value.toString())) {
			return null;
		}
		return new double[] {Double.parseDouble(value.toString().trim())};
	}

	private static List<String> tokenize(String expression) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		int length = expression.length();
		while (i < length) {
			char c = expression.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < length && Character.isDigit(expression.charAt(i + 1)))) {
				int start = i;
				while (i < length && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
					i++;
				}
				if (i < length && (expression.charAt(i) == 'e' || expression.charAt(i) == 'E')) {
					int exponent = i + 1;
					if (exponent < length && (expression.charAt(exponent) == '+' || expression.charAt(exponent) == '-')) {
						exponent++;
					}
					if (exponent < length && Character.isDigit(expression.charAt(exponent))) {
						i = exponent;
						while (i < length && Character.isDigit(expression.charAt(i))) {
							i++;
						}
					}
				}
				tokens.add(expression.substring(start, i));
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int start = i++;
				while (i < length && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
					i++;
				}
				tokens.add(expression.substring(start, i));
			} else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
		return tokens;
	}

	private static boolean isBinaryOperator(String token) {
		return token != null && token.length() == 1 && BINARY_OPERATORS.indexOf(token) > -1;
	}

	private static boolean isFunction(String token) {
		return token.equals("max") || token.equals("min") || token.equals("sum");
	}

	private static boolean isStackOperator(String token) {
		return isBinaryOperator(token) || token.equals(UNARY_MINUS);
	}

	/** A minus is unary at the start, after '(' or ',', after an operator and after $DELTA. */
	private static boolean isUnaryPosition(String previous) {
		return previous == null || previous.equals("(") || previous.equals(DELTA) || isBinaryOperator(previous) || isFunction(previous);
	}

	/** Whether a comma here separates the arguments of a function call (its '(' is right above the function name). */
	private static boolean isFunctionArgument(List<String> stack) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).equals("(")) {
				return i > 0 && isFunction(stack.get(i - 1));
			}
		}
		return false;
	}

	private static void popUntilOpenParenthesis(List<String> stack, Vector<String> postFix) {
		while (!stack.isEmpty() && !stack.get(stack.size() - 1).equals("(")) {
			postFix.add(output(stack.remove(stack.size() - 1)));
		}
	}

	private static int precedence(String operator) {
		switch (operator) {
			case ",": return 0;
			case ":": return 1;
			case "|": return 2;
			case "<": case ">": return 3;
			case "+": case "-": return 4;
			case "*": case "/": case "%": return 5;
			case UNARY_MINUS: return 6;
			case "^": return 7;
			default: return -1;
		}
	}

	private static String output(String operator) {
		return operator.equals(UNARY_MINUS) ? "-" : operator;
	}
}
