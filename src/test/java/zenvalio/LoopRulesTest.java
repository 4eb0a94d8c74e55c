package zenvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCStatement;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.jmlspecs.openjml.JmlTree;

import zenvalio.ng.NotEnoughTestNodesException;
import zenvalio.ng.SimpleNodeGenerator;
import zenvalio.parsetree.AnnotationGenerator;
import zenvalio.parsetree.DNFSplitter;
import zenvalio.parsetree.IfSplitter;
import zenvalio.parsetree.ObjectRemover;
import zenvalio.parsetree.ObjectScanner;
import zenvalio.parsetree.ObjectSet;
import zenvalio.parsetree.ParseTreeWrapper;
import zenvalio.parsetree.StepFinder;
import zenvalio.parsetree.VariableReplacer;
import zenvalio.parsetree.VariableScanner;

/** The rules the loop-bound analysis rests on, through the classes that carry them. */
public class LoopRulesTest {
	private static final Class<?>[] INTS = { int.class, int.class };

	/** The first loop of a method with ints n, m, i, j, s and an int array a around the given statements. */
	private static ParseTreeWrapper parse(String statements) throws Exception {
		ParseTreeWrapper w = new ParseTreeWrapper(new StringWriter());
		w.parseSource("class A {\n  int f(int n, int m, int[] a) {\n    int i = 0, j = 0, s = 0;\n    "
				+ statements + "\n    return s;\n  }\n}\n");
		return w;
	}

	private static VarInfo vars(String... names) {
		return new VarInfo(new ArrayList<String>(Arrays.asList(names)));
	}

	private static String text(Polynomial p) throws Exception {
		return p.toJCExpression(parse("").context()).toString();
	}

	@Test(timeout = 10000)
	public void nodesHoldTheConditionAndFillTheTriangle() throws Exception {
		JCExpression cond = ParseTreeWrapper.getLoopCondition(parse("while (i < n) i++;").getLoop(0, 0, 0));
		String[] names = { "i", "n" };
		SimpleNodeGenerator g = new SimpleNodeGenerator(1, 1, names, INTS, cond, 0, -1000, 1000);
		g.generate();
		assertEquals(3, g.getNumberOfNodes());
		for (int[] node : g.getNodes())
			assertTrue(node[0] < node[1]);
		// degree 2 needs 6 nodes; with step 2 they lie a multiple of the step apart
		g = new SimpleNodeGenerator(2, 2, names, INTS, cond, 0, -1000, 1000);
		g.generate();
		assertEquals(6, g.getNumberOfNodes());
		for (int[] node : g.getNodes())
			assertTrue(node[0] < node[1] && (node[1] - node[0]) % 2 == 0);
		try {
			new SimpleNodeGenerator(1, 1, names, INTS, cond, 0, 0, 1).generate();
			fail();
		} catch (NotEnoughTestNodesException e) {
		}
		// degree 0 with the condition false at the start point searches further out
		g = new SimpleNodeGenerator(0, 1, names, INTS, cond, 0, -1000, 1000);
		g.generate();
		assertEquals(1, g.getNumberOfNodes());
		// three variables in -1..1: the triangle of size 1 is a plane with a single node
		cond = ParseTreeWrapper.getLoopCondition(parse("while (i + j < n - 1) i++;").getLoop(0, 0, 0));
		g = new SimpleNodeGenerator(1, 1, new String[] { "i", "j", "n" }, new Class<?>[] { int.class, int.class, int.class }, cond, 0, -1, 1);
		g.generate();
		assertEquals(4, g.getNumberOfNodes());
		for (int[] node : g.getNodes())
			assertTrue(node[0] + node[1] < node[2] - 1);
	}

	@Test
	public void interpolationAndSteps() throws Exception {
		List<int[]> nodes = Arrays.asList(new int[] { 0, 2 }, new int[] { 0, 4 }, new int[] { 2, 4 });
		Polynomial p = new PolynomialInterpolator(vars("i", "n"), 1, nodes, new int[] { 2, 4, 2 }).generate();
		assertTrue(p.allIntegerCoefficients());
		assertEquals("n - i", text(p));
		// counts of step 2: (n - i) / 2, rounded up for odd differences
		p = new PolynomialInterpolator(vars("i", "n"), 1, nodes, new int[] { 1, 2, 1 }).generate();
		assertFalse(p.allIntegerCoefficients());
		assertTrue(p.checkStep(2));
		p.applyStep(2);
		p.ceil();
		assertEquals("(1 + n - i) / 2", text(p));
		// quadratic in one variable: 1, 4, 9 at 1, 2, 3
		nodes = Arrays.asList(new int[] { 1 }, new int[] { 2 }, new int[] { 3 });
		assertEquals("n * n", text(new PolynomialInterpolator(vars("n"), 2, nodes, new int[] { 1, 4, 9 }).generate()));
		p = new PolynomialInterpolator(vars("n"), 1, nodes.subList(0, 2), new int[] { 1, 5 }).generate();
		assertEquals(1, p.findDenominator());
		p = new PolynomialInterpolator(vars("n"), 1, Arrays.asList(new int[] { 0 }, new int[] { 4 }), new int[] { 0, 1 }).generate();
		assertEquals(4, p.findDenominator());
	}

	@Test
	public void boundOfSeveralPolynomials() throws Exception {
		List<int[]> nodes = Arrays.asList(new int[] { 1 }, new int[] { 2 });
		Polynomial n = new PolynomialInterpolator(vars("n"), 1, nodes, new int[] { 1, 2 }).generate();
		Polynomial twice = new PolynomialInterpolator(vars("n"), 1, nodes, new int[] { 2, 4 }).generate();
		assertEquals("2 * n", text(Polynomial.bound(Arrays.asList(Polynomial.undefined(), n, twice))));
		assertTrue(Polynomial.bound(Arrays.asList(Polynomial.undefined())).isUndefined());
		// a constant in i and n counts once, not once per variable, so n is the greater
		List<int[]> in = Arrays.asList(new int[] { 0, 1 }, new int[] { 0, 2 }, new int[] { 1, 2 });
		Polynomial one = new PolynomialInterpolator(vars("i", "n"), 1, in, new int[] { 1, 1, 1 }).generate();
		assertEquals("n", text(Polynomial.bound(Arrays.asList(n, one))));

		ParseTreeWrapper w = parse("while (i < n || j < m) { i++; j++; }");
		List<JCStatement> pieces = new DNFSplitter(w).split(w.getLoop(0, 0, 0));
		Polynomial m = new PolynomialInterpolator(vars("m"), 1, nodes, new int[] { 1, 2 }).generate();
		PiecewisePolynomial pp = new PiecewisePolynomial(ParseTreeWrapper.getLoopCondition(pieces.get(0)), n);
		pp.add(ParseTreeWrapper.getLoopCondition(pieces.get(1)), m);
		assertEquals("i < n ? n : j < m ? m : 0", pp.asDecreasesClause(w.context()).toString());
		assertEquals(Arrays.asList("n", "m"), pp.getUniqueVariables());
	}

	@Test
	public void splittingConditionsAndBranches() throws Exception {
		ParseTreeWrapper w = parse("while (i < n || !(j >= m)) { if (i < j) i++; else j++; s++; }");
		List<String> conditions = new ArrayList<String>();
		for (JCStatement piece : new DNFSplitter(w).split(w.getLoop(0, 0, 0)))
			conditions.add(ParseTreeWrapper.getLoopCondition(piece).toString());
		assertEquals(Arrays.asList("i < n", "!(j >= m)", "!(j >= m) && i < n"), conditions);

		List<JCStatement> paths = IfSplitter.split(w.getLoop(0, 0, 0), w.context());
		assertEquals(2, paths.size());
		String then = ParseTreeWrapper.getLoopBody(paths.get(0)).toString(), other = ParseTreeWrapper.getLoopBody(paths.get(1)).toString();
		assertTrue(then, then.contains("i++") && !then.contains("j++") && then.contains("s++"));
		assertTrue(other, other.contains("j++") && !other.contains("i++") && other.contains("s++"));
		// an if in a nested loop is not split here, so the loop comes back alone
		w = parse("while (i < n) { for (int k = 0; k < m; k++) if (k < j) s++; i++; }");
		assertEquals(1, IfSplitter.split(w.getLoop(0, 0, 0), w.context()).size());
		// one path per case; its break leaves the switch, not the loop
		w = parse("while (i < n) { switch (j) { case 0: i++; break; default: i += 2; } s++; }");
		paths = IfSplitter.split(w.getLoop(0, 0, 0), w.context());
		assertEquals(2, paths.size());
		for (JCStatement path : paths)
			assertTrue(path.toString(), !path.toString().contains("break") && path.toString().contains("s++"));
		String cases = "";
		for (int k = 1; k <= 6; k++)
			cases += "case " + k + ": i += " + k + "; break; ";
		w = parse("while (i < n) { switch (j) { " + cases + "} }");
		assertEquals(6, IfSplitter.split(w.getLoop(0, 0, 0), w.context()).size());
	}

	@Test
	public void objectUsesAreFoundAndRemoved() throws Exception {
		// j, the argument after a nested call, is used too
		assertTrue(ObjectScanner.getUsedObjects(parse("while (i < n) s += Math.max(Math.abs(i), j);").getLoop(0, 0, 0)).contains("j"));
		// each removed expression is kept whole; a removed if or synchronized keeps its own condition or lock
		ObjectSet objects = new ObjectSet();
		objects.add("a");
		assertEquals("[s = a.length + i]", ObjectRemover.removeObjectStatements(parse("while (i < n) s = a.length + i;").getLoop(0, 0, 0), objects).toString());
		List<JCTree> removed = ObjectRemover.removeObjectStatements(parse("while (i < n) if (a.length > i) a[i] = 0;").getLoop(0, 0, 0), objects);
		assertEquals("a[i] = 0", removed.get(0).toString());
		assertTrue(removed.get(1).toString(), removed.get(1).toString().startsWith("if (a.length > i) "));
		removed = ObjectRemover.removeObjectStatements(parse("while (i < n) synchronized (a) { a[i] = 0; }").getLoop(0, 0, 0), objects);
		assertEquals("a[i] = 0", removed.get(0).toString());
		assertTrue(removed.get(1).toString(), removed.get(1).toString().startsWith("synchronized (a) "));
	}

	@Test
	public void stepFinding() throws Exception {
		assertEquals(3, StepFinder.getStep(parse("for (int k = 0; k < n; k += 3) s++;").getLoop(0, 0, 0)));
		assertEquals(2, StepFinder.getStep(parse("while (i < n) { s += 5; i = i + 2; }").getLoop(0, 0, 0)));
		// the for update is trusted over the body
		assertEquals(4, StepFinder.getStep(parse("for (; i < n; i += 4) { i = i + 2; }").getLoop(0, 0, 0)));
		assertEquals(1, StepFinder.getStep(parse("while (i < n) { s += 5; }").getLoop(0, 0, 0)));
		// a nested loop's condition and update give no step
		assertEquals(3, StepFinder.getStep(parse("while (i < n) { for (int k = 0; k < m; k++) s++; i += 3; }").getLoop(0, 0, 0)));
	}

	@Test
	public void variablesAreFoundTypedAndRenamed() throws Exception {
		ParseTreeWrapper w = parse("for (int k = 0; k < a.length; k++) s += a[k];");
		JCStatement loop = w.getLoop(0, 0, 0);
		VarInfo v = VariableScanner.getUndeclaredVars(loop);
		v.rename(w, 0, 0, 0);
		assertEquals(Arrays.asList("k", "a.length", "s", "a[k]"), v.getFullNames());
		assertEquals(Arrays.asList("k", "a_length", "s", "a_3"), v.getPlaceholders());
		assertEquals(Arrays.asList(int.class, int.class, int.class, int.class), v.getTypes());
		VariableReplacer.replaceVariables(loop, v, w.context());
		assertTrue(loop.toString(), loop.toString().contains("k < a_length") && loop.toString().contains("s += a_3"));
		// the length of a double array is an int too
		w = parse("double[] d = new double[n]; for (int k = 0; k < d.length; k++) s++;");
		v = VariableScanner.getUndeclaredVars(w.getLoop(0, 0, 0));
		v.rename(w, 0, 0, 0);
		assertEquals(int.class, v.getType(v.findFullName("d.length")));
		assertEquals("int", v.getTypeExpression(v.findFullName("d.length")).toString());
		// a nested loop declares its own variable
		loop = parse("while (i < n) { for (int k = 0; k < m; k++) s++; i++; }").getLoop(0, 0, 0);
		assertEquals(Arrays.asList("i", "n", "m", "s"), VariableScanner.getUndeclaredVars(loop).getFullNames());
		// the length of any array is an int; a field is looked up in the class of its qualifier
		w = new ParseTreeWrapper(new StringWriter());
		w.parseSource("class A {\n  int[][] g;\n  B b;\n  int f() {\n    int s = 0;\n    for (int k = 0; k < g.length + b.y; k++) s++;\n"
				+ "    return s;\n  }\n}\nclass B {\n  int y;\n}\n");
		v = VariableScanner.getUndeclaredVars(w.getLoop(0, 0, 0));
		v.rename(w, 0, 0, 0);
		assertEquals(Arrays.asList("k", "g.length", "b.y", "s"), v.getFullNames());
		assertEquals(Arrays.asList(int.class, int.class, int.class, int.class), v.getTypes());
	}

	@Test
	public void annotationKeepsAnExistingDecreases() throws Exception {
		ParseTreeWrapper w = parse("for (int k = 0; k < n; k++) s++;");
		JmlTree.Maker M = JmlTree.Maker.instance(w.context());
		JmlTree.JmlMethodDecl meth = w.getMethod(0, 0);
		JCStatement loop = w.getLoop(0, 0, 0);
		// as JML specifies: no assignable for the loop, assignable \everything for the method
		assertTrue(AnnotationGenerator.annotate(M.Ident("n"), Arrays.asList("k"), meth, loop, w.context(), true, false));
		assertEquals("//@ loop_invariant true;,//@ decreases n;", ParseTreeWrapper.getLoopSpecs(loop).toString());
		assertEquals("/*@\nensures true;\nassignable \\everything;\n @*/\n", meth.cases.toString());
		assertFalse(AnnotationGenerator.annotate(M.Ident("m"), Arrays.asList("k"), meth, loop, w.context(), true, false));
		assertTrue(AnnotationGenerator.annotate(M.Ident("m"), Arrays.asList("k"), meth, loop, w.context(), true, true));
		assertEquals("//@ loop_invariant true;,//@ decreases m;", ParseTreeWrapper.getLoopSpecs(loop).toString());
	}
}
