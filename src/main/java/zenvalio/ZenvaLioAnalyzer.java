package zenvalio;

import java.io.StringWriter;

import zenvalio.parsetree.ParseTreeWrapper;

/**
 * The loop-bound analysis. (Skeleton: being written.)
 */
public class ZenvaLioAnalyzer {

	/** Prints the analysis steps to standard output. */
	public static boolean DEBUG = false;

	public ZenvaLioAnalyzer(StringWriter diagnostic) {
	}

	public void setClasspath(String[] classpath) {
	}

	public String analyseLoop(ParseTreeWrapper input, int c, int m, int l, int degree, int step, boolean branchSplitting,
			boolean correctJML, boolean overwrite, int nodeStartPoint, int nodeMinVal, int nodeMaxVal, boolean refactoring) throws Exception {
		throw new UnsupportedOperationException();
	}

	public String analyseAllLoops(ParseTreeWrapper input, int degree, int step, boolean branchSplitting,
			boolean correctJML, boolean overwrite, int nodeStartPoint, int nodeMinVal, int nodeMaxVal, boolean refactoring) throws Exception {
		throw new UnsupportedOperationException();
	}
}
