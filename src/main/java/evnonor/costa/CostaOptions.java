package evnonor.costa;

import java.util.LinkedList;
import java.util.List;

import evnonor.Method;

/**
 * Cancel returns these defaults unchanged, with an empty method list. The bound flags are read
 * only when measuredBy is false.
 */
public class CostaOptions {
	/** True if the analysis should compute the @MeasuredBy instead of heap bound.*/
	protected boolean measuredBy = false;
	/** The methods that should be analyzed.*/
	protected List<Method> methods = new LinkedList<Method>();
	/** The VM to analyze the bytecode for.*/
	protected String vm = "jamaica";
	/** True if the simple heap bound should be computed.*/
	protected boolean simpleBound = true;
	/** True if the Costa bound should be computed.*/
	protected boolean costaBound = false;
	/** True if the concrete heap bound should be computed.*/
	protected boolean concreteBound = false;
}
