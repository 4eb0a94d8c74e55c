/*
 * Runs the loop analysis on whole methods of one fixed source and checks the text that comes back.
 * Each call to analyse parses SRC anew and picks a loop by method and loop index. The result is
 * compared with expected JML in the source's own layout and names. When no bound is written, the
 * result must equal SRC exactly, and the shared diagnostic writer must say why.
 */
package zenvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

import zenvalio.parsetree.ParseTreeWrapper;

/** The analysis of one loop: bounds written as JML, the options at work, and the loops without a bound. */
public class ZenvaLioAnalyzerTest {
	/**
	 * Method indices passed to analyse follow declaration order here: twos 0, nest 1, sum 2, calls
	 * 3, either 4, flag 5, kept 6, never 7, helped 8.
	 */
	private static final String SRC = "public class A {\n"
			+ "    int twos(int n) {\n"
			+ "        int i = 0;\n"
			+ "        while (i < n) { i += 2; }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "    int nest(int n) {\n"
			+ "        int s = 0;\n"
			+ "        for (int i = 0; i < n; i++) {\n"
			+ "            for (int j = 0; j < i * i; j++) { s++; }\n"
			+ "        }\n"
			+ "        return s;\n"
			+ "    }\n"
			+ "    int sum(int[] a) {\n"
			+ "        int s = 0;\n"
			+ "        for (int i = 0; i < a.length; i++) { s += a[i]; }\n"
			+ "        return s;\n"
			+ "    }\n"
			+ "    int calls(B b, int n) {\n"
			+ "        int i = 0;\n"
			+ "        while (i < n) { b.tick(i); System.out.println(i); i++; }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "    int either(int n, int m) {\n"
			+ "        int i = 0, j = 0;\n"
			+ "        while (i < n || j < m) { i++; j++; }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "    int flag(int n, boolean go) {\n"
			+ "        int i = 0;\n"
			+ "        while (go && i < n) { i++; }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "    int kept(int n) {\n"
			+ "        //@ decreases n;\n"
			+ "        for (int k = 0; k < n; k++) { }\n"
			+ "        return n;\n"
			+ "    }\n"
			+ "    int never(int n) {\n"
			+ "        int i = 0;\n"
			+ "        while (i < n) { }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "    int helped(int n) {\n"
			+ "        int i = 0;\n"
			+ "        while (i < n) { i = B.next(i); }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "}\n"
			+ "class B { void tick(int x) { } static int next(int i) { return i + 1; } }\n";

	/**
	 * Within one test every analyse call writes into this writer, so a later check in unchanged
	 * also sees text left by earlier calls in the same test.
	 */
	private StringWriter diagnostic = new StringWriter();

	/**
	 * m and l choose the method of class 0 and the loop in it; the fixed -1, 0 and -1000 arguments
	 * are the same for every test.
	 */
	private String analyse(int m, int l, int degree, boolean split, boolean correct, boolean overwrite, int max, boolean refactoring) throws Exception {
		ParseTreeWrapper input = new ParseTreeWrapper(diagnostic);
		input.parseSource(SRC);
		return new ZenvaLioAnalyzer(diagnostic).analyseLoop(input, 0, m, l, degree, -1, split, correct, overwrite, 0, -1000, max, refactoring);
	}

	/**
	 * Degree 1, no splitting, correcting or overwriting, max 1000 and refactoring on.
	 */
	private String analyse(int m, int l) throws Exception {
		return analyse(m, l, 1, false, false, false, 1000, true);
	}

	/** The source unchanged, and the diagnostic says why. */
	private void unchanged(String out, String why) {
		assertEquals(SRC, out);
		assertTrue(diagnostic.toString(), diagnostic.toString().contains(why));
	}

	@Test
	public void boundsAreWrittenInTheSourceNames() throws Exception {
		// (n - i) / 2 rounded up: right for odd and even n - i
		String out = analyse(0, 0);
		// The step of 2 gives (1 + n - i) / 2 under integer division: for n - i = 3 the loop runs
		// at i = 0 and 2, and (1 + 3) / 2 = 2; for n - i = 4 it also runs twice, and 5 / 2 = 2.
		assertTrue(out, out.contains("    /*@\n    ensures true;\n     */\n    int twos(int n) {\n        int i = 0;\n"
				+ "        //@ assignable i;\n        //@ assignable n;\n        //@ loop_invariant true;\n"
				+ "        //@ decreases (1 + n - i) / 2;\n        while (i < n)"));
		// Loop 1 of nest is the inner loop, whose bound i * i - j is quadratic, so degree 2 is
		// passed.
		out = analyse(1, 1, 2, false, false, false, 1000, true);
		assertTrue(out, out.contains("//@ decreases i * i - j;\n            for (int j = 0;"));
		out = analyse(2, 0);
		assertTrue(out, out.contains("//@ decreases a.length - i;\n        for (int i = 0; i < a.length;"));
		// refactoring leaves out the calls on b and System
		out = analyse(3, 0);
		assertTrue(out, out.contains("//@ decreases n - i;\n        while (i < n) { b.tick(i);"));
		// without refactoring the call runs, into B compiled along with A
		out = analyse(8, 0, 1, false, false, false, 1000, false);
		assertTrue(out, out.contains("//@ decreases n - i;\n        while (i < n) { i = B.next(i); }"));
	}

	@Test
	public void optionsReachTheirSteps() throws Exception {
		String out = analyse(4, 0, 1, true, true, false, 1000, true);
		// With split and correct on, the method spec of either gains assignable \everything, and
		// the decreases is one conditional expression per disjunct of the loop condition.
		assertTrue(out, out.contains("    /*@\n    ensures true;\n    assignable \\everything;\n     */\n    int either("));
		assertTrue(out, out.contains("        //@ loop_invariant true;\n        //@ decreases i < n ? n - i : j < m ? m - j : "));
		// A max of 0 leaves too few nodes, so the sum loop gets no bound.
		unchanged(analyse(2, 0, 1, false, false, false, 0, true), "Not enough test-nodes");
		unchanged(analyse(3, 0, 1, false, false, false, 1000, false), "does not compile");
		out = analyse(6, 0, 1, false, false, true, 1000, true);
		// With overwrite on, the written decreases n of kept is replaced by n - k rather than kept
		// beside it.
		assertTrue(out, out.contains("    int kept(int n) {\n        //@ decreases n - k;\n") && !out.contains("decreases n;"));
	}

	@Test
	public void loopsWithoutBoundLeaveTheSource() throws Exception {
		unchanged(analyse(5, 0), "Left out (type not supported or not found): [go]");
		unchanged(analyse(6, 0), "already has a decreases clause");
		unchanged(analyse(7, 0), "does not terminate");
	}
}
