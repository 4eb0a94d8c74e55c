package zenvalio;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.TreeCopier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import zenvalio.ng.NotEnoughTestNodesException;
import zenvalio.ng.SimpleNodeGenerator;
import zenvalio.parsetree.AnnotationGenerator;
import zenvalio.parsetree.DNFSplitter;
import zenvalio.parsetree.IfSplitter;
import zenvalio.parsetree.MethodAdder;
import zenvalio.parsetree.MethodCreator;
import zenvalio.parsetree.ObjectRemover;
import zenvalio.parsetree.ObjectScanner;
import zenvalio.parsetree.ObjectSet;
import zenvalio.parsetree.ParseTreeWrapper;
import zenvalio.parsetree.Slicer;
import zenvalio.parsetree.StepFinder;
import zenvalio.parsetree.VariableReplacer;
import zenvalio.parsetree.VariableScanner;

import org.jmlspecs.openjml.JmlTree;

/**
 * The loop-bound analysis: each loop is turned into a counting method, run on generated test nodes,
 * and the polynomial fitted to the counts is written back as JML annotations.
 */
public class ZenvaLioAnalyzer {

	/** Prints the analysis steps to standard output. */
	public static boolean DEBUG = false;

	/** Where each loop, its variables, nodes, counts and bound are reported. */
	private StringWriter diagnostic;
	private PrintWriter out;

	/** The class path the prepared code is compiled and run with. */
	private String[] classpath = new String[0];

	public ZenvaLioAnalyzer(StringWriter diagnostic) {
		this.diagnostic = diagnostic;
		out = new PrintWriter(diagnostic, true);
	}

	public void setClasspath(String[] classpath) {
		this.classpath = classpath;
	}

	/**
	 * Analyses loop l of method m of class c and returns the source with its annotations, or the
	 * source unchanged (saying why in the diagnostic) when no bound is found or a decreases clause is kept.
	 * The analysis works on fresh copies of input; input itself is not changed.
	 */
	public String analyseLoop(ParseTreeWrapper input, int c, int m, int l, int degree, int step, boolean branchSplitting,
			boolean correctJML, boolean overwrite, int nodeStartPoint, int nodeMinVal, int nodeMaxVal, boolean refactoring) throws Exception {
		out.println("Loop " + l + " of " + input.getClassName(c) + "." + input.getMethodName(c, m) + ":\n" + input.getLoopString(c, m, l));
		ParseTreeWrapper code = input.freshcopy();
		JCStatement loop = code.getLoop(c, m, l);

		// names in calls whose type is not supported are removed with what uses them
		if (refactoring) {
			VarInfo used = new VarInfo(new ArrayList<String>(ObjectScanner.getUsedObjects(loop)));
			used.loadTypes(code, c, m);
			ObjectSet objects = new ObjectSet();
			objects.addAll(used.getRefactoredObjects());
			if (!objects.isEmpty()) {
				out.println("Refactoring removes the uses of " + objects);
				ObjectRemover.removeObjectStatements(loop, objects);
			}
		}

		// one loop per piece of the condition, one per path through the body
		List<JCStatement> pieces = new ArrayList<JCStatement>();
		if (branchSplitting)
			pieces.addAll(new DNFSplitter(code).split(loop));
		else
			pieces.add(loop);

		// one bound per piece, the upper bound of its paths
		List<JCExpression> conditions = new ArrayList<JCExpression>();
		List<Polynomial> bounds = new ArrayList<Polynomial>();
		for (JCStatement piece : pieces) {
			List<JCStatement> paths = new ArrayList<JCStatement>();
			if (branchSplitting)
				paths.addAll(IfSplitter.split(piece, code.context()));
			else
				paths.add(piece);
			List<Polynomial> ps = new ArrayList<Polynomial>();
			for (JCStatement path : paths)
				ps.add(analysePath(input, path, c, m, l, degree, step, nodeStartPoint, nodeMinVal, nodeMaxVal));
			Polynomial bound = Polynomial.bound(ps);
			if (bound.isUndefined()) {
				out.println("No bound found for the loop; the source is unchanged.");
				return input.getSource();
			}
			conditions.add(ParseTreeWrapper.getLoopCondition(piece));
			bounds.add(bound);
		}

		// the annotations are made on a fresh copy, and input's positions place them in the source
		ParseTreeWrapper ann = input.freshcopy();
		JmlTree.JmlMethodDecl meth = ann.getMethod(c, m);
		JCStatement annLoop = ann.getLoop(c, m, l);
		boolean done;
		if (bounds.size() == 1)
			done = AnnotationGenerator.annotate(bounds.get(0), meth, annLoop, ann.context(), correctJML, overwrite);
		else
			done = AnnotationGenerator.annotate(new PiecewisePolynomial(conditions, bounds), meth, annLoop, ann.context(), correctJML, overwrite);
		if (!done) {
			out.println("The loop already has a decreases clause, which is kept (choose overwrite to replace it).");
			return input.getSource();
		}
		out.println("Annotations:\n" + ParseTreeWrapper.getLoopSpecs(annLoop).toString("\n"));
		return input.replaceAnnotations(input.getSource(), c, m, l, meth.cases.cases, ParseTreeWrapper.getLoopSpecs(annLoop));
	}

	/**
	 * Runs one path of a loop as a counting method added to a fresh copy of the source and fits a
	 * polynomial to the counts; an undefined polynomial when no bound can be found.
	 */
	private Polynomial analysePath(ParseTreeWrapper input, JCStatement path, int c, int m, int l, int degree, int step,
			int nodeStartPoint, int nodeMinVal, int nodeMaxVal) throws Exception {
		// a deep copy of the path goes into a fresh copy of the source: the counting method shares no nodes
		ParseTreeWrapper test = input.freshcopy();
		JCStatement loop = new TreeCopier<Void>(JmlTree.Maker.instance(test.context())).copy(path);
		Slicer.slice(loop, test, c, m);
		VarInfo vars = VariableScanner.getUndeclaredVars(loop);
		vars.rename(test, c, m, l);
		out.println("Path: " + loop);
		out.println("Variables: " + vars.getFullNames() + " as " + vars.getPlaceholders());
		if (!vars.getRefactoredObjects().isEmpty())
			out.println("Left out (type not supported or not found): " + vars.getRefactoredObjects());
		int s = (step == -1) ? StepFinder.getStep(loop) : step;
		out.println("Step: " + s);
		ParseTreeWrapper.removeForLoopInit(loop);
		JCMethodDecl counter = MethodCreator.createMethod(loop, test, c, m, vars, true);
		VariableReplacer.replaceVariables(counter, vars, test.context());
		MethodAdder.addSingle(counter, test.getInputTree(), c);
		// the tested class is compiled in a file of its own name, so it alone is public
		for (int i = 0; i < test.getNumClasses(); i++) {
			JmlTree.JmlClassDecl cl = test.getClass(i);
			cl.mods.flags = (i == c) ? cl.mods.flags | Flags.PUBLIC : cl.mods.flags & ~Flags.PUBLIC;
		}
		Object pkg = test.getInputTree().getPackageName();
		try {
			TestingUnit unit = new TestingUnit(pkg == null ? "" : pkg.toString(), test.getClassName(c), counter.name.toString(),
					vars, test.prettyPrint(), classpath);
			SimpleNodeGenerator ng = new SimpleNodeGenerator(degree, s, vars.getPlaceholders().toArray(new String[0]),
					vars.getTypes().toArray(new Class<?>[0]), ParseTreeWrapper.getLoopCondition(loop), nodeStartPoint, nodeMinVal, nodeMaxVal);
			ng.generate();
			List<int[]> nodes = ng.getNodes();
			int[] counts = unit.doTests(nodes);
			Polynomial p = new PolynomialInterpolator(vars, degree, nodes, counts).generate(out);
			// a fit with fractions is divided by the step (or else its denominator), rounded up
			if (!p.allIntegerCoefficients()) {
				int d = (s > 1 && p.checkStep(s)) ? s : p.findDenominator();
				if (d > 1) {
					p.applyStep(d);
					p.ceil();
				}
			}
			out.println("Bound: " + p);
			return p;
		} catch (CompilationException e) {
			out.println(e);
		} catch (NotEnoughTestNodesException e) {
			out.println(e);
		} catch (IndefiniteLoopException e) {
			out.println(e);
		}
		return Polynomial.undefined();
	}

	/**
	 * Analyses every loop of the source in order; each loop is found by its indices in the source
	 * annotated so far. A loop that fails is reported and skipped.
	 */
	public String analyseAllLoops(ParseTreeWrapper input, int degree, int step, boolean branchSplitting,
			boolean correctJML, boolean overwrite, int nodeStartPoint, int nodeMinVal, int nodeMaxVal, boolean refactoring) throws Exception {
		String source = input.getSource();
		for (int c = 0; c < input.getNumClasses(); c++) {
			for (int m = 0; m < input.getNumMethods(c); m++) {
				for (int l = 0; l < input.getNumLoops(c, m); l++) {
					ParseTreeWrapper current = new ParseTreeWrapper(diagnostic);
					current.parseSource(source);
					try {
						source = analyseLoop(current, c, m, l, degree, step, branchSplitting, correctJML, overwrite,
								nodeStartPoint, nodeMinVal, nodeMaxVal, refactoring);
					} catch (Exception e) {
						out.println("Loop " + l + " of " + input.getClassName(c) + "." + input.getMethodName(c, m) + " is skipped: " + e);
					}
					out.println();
				}
			}
		}
		return source;
	}
}
