/*
 * Parses a two-class source with JML through ParseTreeWrapper and checks how classes, methods and
 * loops are indexed. It also checks their source offsets and whether they already carry specs. New
 * specs are written back into the source text and that text is parsed again to check the outcome.
 * Copies must keep the specs, a measured_by clause must be found, and syntax errors must reach the
 * diagnostic writer.
 */
package zenvalio.parsetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.jmlspecs.openjml.JmlToken;
import org.jmlspecs.openjml.JmlTree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import evnonor.costa.MeasureByScanner;

/** Parsing Java with JML through ParseTreeWrapper, writing specs back, and finding measured_by. */
public class ParseTreeWrapperTest {
	/**
	 * Loops are counted per method, nested ones included: in count the for is loop 0 and the inner
	 * while is loop 1. Only the for, the while in twice, and the methods count and twice carry
	 * specs.
	 */
	private static final String SRC = "class A {\n"
			+ "    /*@ ensures \\result >= 0; @*/\n"
			+ "    public int count(int n) {\n"
			+ "        int c = 0;\n"
			+ "        //@ loop_invariant c >= 0;\n"
			+ "        //@ decreases n - i;\n"
			+ "        for (int i = 0; i < n; i++) {\n"
			+ "            int j = i;\n"
			+ "            while (j > 0) { j--; c++; }\n"
			+ "        }\n"
			+ "        return c;\n"
			+ "    }\n"
			+ "    void down(int n) {\n"
			+ "        do { n--; } while (n > 0);\n"
			+ "    }\n"
			+ "}\n"
			+ "class B {\n"
			+ "    //@ measured_by n * 2 if n > 0;\n"
			+ "    static int twice(int n) {\n"
			+ "        int k = 2 * n;\n"
			+ "        /*@ decreases k; @*/\n"
			+ "        while (k > 0) k--;\n"
			+ "        return k;\n"
			+ "    }\n"
			+ "}\n";

	private StringWriter diagnostic;
	private ParseTreeWrapper w;

	@Before
	public void parse() throws Exception {
		diagnostic = new StringWriter();
		w = new ParseTreeWrapper(diagnostic);
		w.parseSource(SRC);
	}

	/**
	 * Diagnostics of the reparsed text go to a writer that no test reads.
	 */
	private static ParseTreeWrapper reparse(String code) throws Exception {
		ParseTreeWrapper r = new ParseTreeWrapper(new StringWriter());
		r.parseSource(code);
		return r;
	}

	/** Annotates loop (c, m, l) on a fresh copy and writes the result into the source with replaceAnnotations. */
	private String annotate(int c, int m, int l, JCTree.JCExpression decreases, String assigned) throws Exception {
		// Annotation changes the tree of f, while the rewritten text is built from w's source with
		// the specs taken from f.
		ParseTreeWrapper f = w.freshcopy();
		JCTree.JCStatement loop = f.getLoop(c, m, l);
		// With no expression given, the assigned name itself becomes the decreases, so annotate(0,
		// 1, 0, null, "n") writes decreases n.
		decreases = decreases != null ? decreases : JmlTree.Maker.instance(f.context()).Ident(assigned);
		// The last flag lets an existing decreases be replaced; with false for the flag before it,
		// the loop also gets an assignable clause for the assigned names.
		assertTrue(AnnotationGenerator.annotate(decreases, Arrays.asList(assigned), f.getMethod(c, m), loop, f.context(), false, true));
		return w.replaceAnnotations(w.getSource(), c, m, l, f.getMethod(c, m).cases.cases, ParseTreeWrapper.getLoopSpecs(loop));
	}

	@Test
	public void classesMethodsLoopsAndPositions() {
		assertEquals(Arrays.asList("A", "B"), w.getClassNames());
		assertEquals(Arrays.asList("count", "down"), w.getMethodNames(0));
		assertEquals(Arrays.asList("twice"), w.getMethodNames(1));
		assertEquals(2, w.getNumLoops(0, 0));
		assertEquals(1, w.getNumLoops(0, 1));
		assertEquals(1, w.getNumLoops(1, 0));

		// Loop positions are offsets of the loop keyword in SRC, and a method's position is that
		// of its first modifier or type, after any spec comment.
		assertEquals(SRC.indexOf("for ("), w.getLoopPosition(0, 0, 0));
		assertEquals(SRC.indexOf("while (j"), w.getLoopPosition(0, 0, 1));
		assertEquals(SRC.indexOf("do {"), w.getLoopPosition(0, 1, 0));
		assertEquals(SRC.indexOf("while (k"), w.getLoopPosition(1, 0, 0));
		assertEquals(SRC.indexOf("public int count"), w.getMethodPosition(0, 0));
		assertEquals(SRC.indexOf("void down"), w.getMethodPosition(0, 1));
		assertEquals(SRC.indexOf("static int twice"), w.getMethodPosition(1, 0));

		// A written measured_by counts as a method annotation, and a block-style decreases counts
		// as a loop annotation.
		assertTrue(w.isAnnotated(0, 0) && !w.isAnnotated(0, 1) && w.isAnnotated(1, 0));
		assertTrue(w.isAnnotated(0, 0, 0) && !w.isAnnotated(0, 0, 1) && !w.isAnnotated(0, 1, 0) && w.isAnnotated(1, 0, 0));
		assertEquals("", diagnostic.toString());
	}

	/** Existing specs: the old decreases is replaced, the old invariant and ensures kept once. */
	@Test
	public void replaceAnnotationsReplacesWrittenSpecs() throws Exception {
		JmlTree.Maker M = JmlTree.Maker.instance(w.context());
		// Built as (n - i) + 1, which prints as n - i + 1.
		JCTree.JCExpression bound = M.Binary(JCTree.Tag.PLUS, M.Binary(JCTree.Tag.MINUS, M.Ident("n"), M.Ident("i")), M.Literal(1));
		ParseTreeWrapper r = reparse(annotate(0, 0, 0, bound, "c"));

		List<JmlTree.JmlStatementLoop> specs = ParseTreeWrapper.getLoopSpecs(r.getLoop(0, 0, 0));
		// The old invariant stays first, the new decreases replaces the old one, and the
		// assignable for c follows.
		assertEquals(3, specs.size());
		assertEquals(JmlToken.LOOP_INVARIANT, specs.get(0).token);
		assertEquals(JmlToken.DECREASES, specs.get(1).token);
		assertEquals("n - i + 1", specs.get(1).expression.toString());
		assertEquals(JmlToken.ASSIGNABLE, specs.get(2).token);
		assertTrue(!r.isAnnotated(0, 0, 1));
		List<JmlTree.JmlMethodClause> clauses = r.getMethod(0, 0).cases.cases.head.clauses;
		// A single clause shows that the old ensures was neither lost nor written twice.
		assertEquals(1, clauses.size());
		assertEquals(JmlToken.ENSURES, clauses.head.token);
		// 2 + 1 + 1 loops show that the rewrite dropped no loop.
		assertEquals(4, r.getNumLoops(0, 0) + r.getNumLoops(0, 1) + r.getNumLoops(1, 0));
	}

	/** No specs yet: loop and method get new ones. */
	@Test
	public void replaceAnnotationsAddsSpecs() throws Exception {
		ParseTreeWrapper r = reparse(annotate(0, 1, 0, null, "n"));

		List<JmlTree.JmlStatementLoop> specs = ParseTreeWrapper.getLoopSpecs(r.getLoop(0, 1, 0));
		assertEquals(3, specs.size());
		assertEquals(JmlToken.DECREASES, specs.last().token);
		assertEquals("n", specs.last().expression.toString());
		assertEquals(JmlToken.ENSURES, r.getMethod(0, 1).cases.cases.head.clauses.head.token);
		// Adding specs to down leaves the existing specs of count in place.
		assertTrue(r.isAnnotated(0, 0) && r.isAnnotated(0, 0, 0));
	}

	@Test
	public void copyKeepsSpecs() throws Exception {
		ParseTreeWrapper copy = w.copy();
		assertEquals(ParseTreeWrapper.getLoopSpecs(w.getLoop(0, 0, 0)).toString(), ParseTreeWrapper.getLoopSpecs(copy.getLoop(0, 0, 0)).toString());
		assertEquals(w.getMethod(0, 0).cases.toString(), copy.getMethod(0, 0).cases.toString());
		assertTrue(copy.isAnnotated(1, 0) && copy.isAnnotated(1, 0, 0) && !copy.isAnnotated(0, 1) && !copy.isAnnotated(0, 0, 1));
	}

	@Test
	public void findsWrittenMeasuredBy() {
		// The clause carries both the measure and the condition after if; a method with only an
		// ensures yields null.
		JmlTree.JmlMethodClauseConditional clause = MeasureByScanner.findMeasuredBy(w.getMethod(1, 0));
		assertEquals("n * 2", clause.expression.toString());
		assertEquals("n > 0", clause.predicate.toString());
		assertNull(MeasureByScanner.findMeasuredBy(w.getMethod(0, 0)));
	}

	@Test
	public void syntaxErrorReachesDiagnostics() throws Exception {
		// Parsing again into the same wrapper sends the syntax error into the writer shared with
		// the @Before parse.
		w.parseSource("class X { void f() { int x = ; } }");
		assertTrue(diagnostic.toString(), diagnostic.toString().contains("error"));
	}
}
