/*
 * Builds and reads type signature strings by plain character scanning.
 */
package org.eclipse.jdt.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JDT's Signature, in its documented formats: "I" int, "V" void, "[I" int[],
 * "QString;" unresolved, "Ljava.lang.String;" resolved, "QList<QString;>;" generic, "*", "+...",
 * "-..." wildcards; method signatures "(params)return".
 */
public final class Signature {
	private static final String BASE_NAMES = "boolean byte char double float int long short void";
	private static final String BASE_CODES = "ZBCDFIJSV";

	/**
	 * No syntax check: a malformed name gives an odd signature or an index exception, where JDT
	 * throws IllegalArgumentException.
	 */
	public static String createTypeSignature(String typeName, boolean isResolved) {
		String t = typeName.trim();
		if (t.endsWith("[]"))
			return "[" + createTypeSignature(t.substring(0, t.length() - 2), isResolved);
		if (t.endsWith("..."))
			return "[" + createTypeSignature(t.substring(0, t.length() - 3), isResolved);
		if (t.equals("?"))
			return "*";
		if (t.startsWith("?"))
			return (t.substring(1).trim().startsWith("extends") ? "+" : "-")
					+ createTypeSignature(t.substring(1).trim().replaceFirst("^(extends|super)", ""), isResolved);
		String[] names = BASE_NAMES.split(" ");
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(t))
				return BASE_CODES.substring(i, i + 1);
		String prefix = isResolved ? "L" : "Q";
		int lt = t.indexOf('<');
		if (lt < 0)
			return prefix + t + ";";
		StringBuilder s = new StringBuilder(prefix).append(t.substring(0, lt).trim()).append('<');
		int depth = 0, start = lt + 1, end = t.lastIndexOf('>');
		for (int i = start; i < end; i++) {
			char c = t.charAt(i);
			if (c == '<')
				depth++;
			else if (c == '>')
				depth--;
			else if (c == ',' && depth == 0) {
				s.append(createTypeSignature(t.substring(start, i), isResolved));
				start = i + 1;
			}
		}
		return s.append(createTypeSignature(t.substring(start, end), isResolved)).append(">;").toString();
	}

	public static String toString(String signature) {
		char c = signature.charAt(0);
		switch (c) {
		case '[':
			return toString(signature.substring(1)) + "[]";
		case '*':
			return "?";
		case '+':
			return "? extends " + toString(signature.substring(1));
		case '-':
			return "? super " + toString(signature.substring(1));
		case 'L':
		case 'Q':
		case 'T':
			int lt = signature.indexOf('<');
			if (lt < 0)
				return signature.substring(1, signature.indexOf(';'));
			List<String> arguments = new ArrayList<String>();
			for (int i = lt + 1; signature.charAt(i) != '>';) {
				int j = end(signature, i);
				arguments.add(toString(signature.substring(i, j)));
				i = j;
			}
			return signature.substring(1, lt) + "<" + String.join(",", arguments) + ">";
		default:
			// An unknown first character fails here with ArrayIndexOutOfBoundsException, where JDT
			// throws IllegalArgumentException for a malformed signature.
			return BASE_NAMES.split(" ")[BASE_CODES.indexOf(c)];
		}
	}

	/** The index after the type signature that starts at i. */
	private static int end(String signature, int i) {
		char c = signature.charAt(i);
		if (c == '[' || c == '+' || c == '-')
			return end(signature, i + 1);
		if (c == '*' || BASE_CODES.indexOf(c) >= 0)
			return i + 1;
		for (int depth = 0;; i++) {
			c = signature.charAt(i);
			if (c == '<')
				depth++;
			else if (c == '>')
				depth--;
			else if (c == ';' && depth == 0)
				return i + 1;
		}
	}

	/** Joins the non-empty segments with dots: {"java.lang", "String"} gives "java.lang.String". */
	public static String toQualifiedName(String[] segments) {
		List<String> parts = new ArrayList<String>();
		for (String segment : segments)
			if (!segment.isEmpty())
				parts.add(segment);
		return String.join(".", parts);
	}

	public static String createMethodSignature(String[] parameterTypes, String returnType) {
		return "(" + String.join("", parameterTypes) + ")" + returnType;
	}
}
