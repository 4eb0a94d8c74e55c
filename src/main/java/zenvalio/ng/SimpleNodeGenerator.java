package zenvalio.ng;

import com.sun.tools.javac.tree.JCTree;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import zenvalio.ZenvaLioAnalyzer;

import org.codehaus.janino.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;

/**
 * Generates nodes as follows:
 * 1. node starting point (e.g. 0 0 ...) is given via Constructor's startPoint param
 * 2. increase 'length' param
 * 3. generate all combinations of points that are:
 *  - inside nodes
 *  - inside triangle with width=length*STEP, perpendicular to nodes[0]
 * 4. check if all of these tests are in NCA. If they are, reduce to find minimal number
 */
public class SimpleNodeGenerator implements NodeGenerator {
	
	private int degree;
	private int step;
	/**
	 * 
	 * minval and maxval are inclusive
	 * 
	 */
	private int minval, maxval;
	/**
	 * All data found or generated
	 */
	private List<int[]> nodes;
	
	private int startPoint;
	private JCTree.JCExpression condition;
	private ExpressionEvaluator ee;
	/**
	 * Names of the variables to be generated
	 */
	private String[] argNames;
	private Class<?>[] argTypes;
	
	public SimpleNodeGenerator(int degree, int step, String[] argNames, Class<?>[] argTypes, JCTree.JCExpression condition, int startPoint, int minval, int maxval) 
			throws Parser.ParseException, CompileException, Scanner.ScanException {
		this.degree = degree;
		this.step = step;
		this.argNames = argNames;
		this.argTypes = argTypes;
		nodes = new ArrayList<int[]>();
		this.condition = condition;
		// The condition is compiled once from its source text, and parse or compile errors surface
		// here. evaluate() must receive values in argNames order with argTypes types.
		ee = new ExpressionEvaluator(condition.toString(), boolean.class, argNames, argTypes); // the loop condition evaluates to boolean
		this.startPoint = startPoint;
		this.minval = minval;
		this.maxval = maxval;
	}
	
	@Override
	public void generate() throws NotEnoughTestNodesException, InvocationTargetException {
		// With no variables there is one empty node, and the condition is never evaluated.
		if (argNames == null || argNames.length == 0) {
			nodes.add(new int[0]);
			return;
		} else {
			int length = this.degree;
			int transpose = 0;
			while (!done()) {
				// Fails before generating once the radius length*step would leave [minval, maxval]
				// on either side, e.g. startPoint 0, step 1, length 4, maxval 3.
				if (startPoint+length*step > maxval || startPoint-length*step < minval) {
					throw new NotEnoughTestNodesException(condition.toString(), minval, maxval);
				}
				nodes.clear();
				generateAux(length, transpose, null);
				if (ZenvaLioAnalyzer.DEBUG) {
					System.out.println("Length = " + length);
				}
				// this is just a heuristic so really we could do simpler
				// transpose of +1, but that might be already tried nodes, too
				// degree 0 starts at length 0, which must grow too
				length = Math.max(length * 2, 1);
				// 1 % step is 0 for step 1 and 1 for any larger step, so the shift grows only when
				// step exceeds 1. Step must be positive.
				transpose += 1 % step;
			}
			// at this point, there might be too much test nodes; get rid of some of them
			reduceToSquare();
		}
	}
	
	/**
	 * Recursive aux function that generates candidate nodes around startPoint,
	 * one dimension per recursion level.
	 * 
	 * 'fixed' contains the values already chosen for the preceding dimensions.
	 * 
	 * Values start at startPoint. length and step are the only parameters needed to describe this set of points for each dimension;
	 * transpose shifts all generated values.
	 */
	private void generateAux(int length, int transpose, int[] fixed) throws InvocationTargetException {
		int dim = (fixed == null) ? 0 : fixed.length;
		if (ZenvaLioAnalyzer.DEBUG) {
			System.out.println("generateAux called with dim=" + dim);
		}
		boolean lastDim = (dim == argNames.length-1);
		// Visits startPoint+transpose, then pairs on both sides at step spacing. Dist 0 yields the
		// centre twice, e.g. step 2, length 2 around 0 gives 0, 0, -2, 2, -4, 4.
		for (int dist = 0; dist <= length*step; dist+=step) { // [0,length*step]
			for (int direction = -1; direction <= 1; direction+=2) { // {-1,+1}
				int val = startPoint + transpose + (direction*dist);
				// Values outside the inclusive range are skipped, so fewer candidates exist near
				// the bounds.
				if (val < minval || val > maxval) {
					continue;
				}
				int[] newFixed = new int[dim+1];
				if (dim > 0) {
					for (int i=0; i<dim; i++) {
						newFixed[i] = fixed[i];
					}
				}
				newFixed[dim] = val;
				if (lastDim) {
					if (ZenvaLioAnalyzer.DEBUG) {
						System.out.println("Trying node: " + Arrays.toString(newFixed));
					}
					/*
					 * In final step of tail-recursion, evaluate loop condition
					 * and keep only good nodes
					 */
					Object values[] = new Object[argNames.length];
					for (int i=0; i<argNames.length; i++) {
						Object value;
						// Each coordinate is narrowed or widened to the declared primitive so the
						// evaluator gets a matching argument; all other types receive the int.
						if (argTypes[i].equals(byte.class) || argTypes[i].equals(Byte.class)) {
							value = (byte)newFixed[i];
						} else if (argTypes[i].equals(short.class) || argTypes[i].equals(Short.class)) {
							value = (short)newFixed[i];
						} else if (argTypes[i].equals(long.class) || argTypes[i].equals(Long.class)) {
							value = (long)newFixed[i];
						} else {
							value = newFixed[i];
						}

						if (argTypes[i].isArray()) {
							// An array argument of value v gets length v+1, with its first v slots
							// set to v and the last left at its default.
							values[i] = Array.newInstance(argTypes[i].getComponentType(), newFixed[i]+1);
							for (int j=0; j<newFixed[i]; j++) {
								Array.set(values[i], j, value);
							}
						} else {
							values[i] = value;
						}
					}
					/*
					 * Skip nodes that were already added, otherwise keep the node
					 * if the loop condition holds for it
					 */
					if (!alreadyTried(newFixed) && (Boolean) ee.evaluate(values)) {
						nodes.add(newFixed);
					}
				} else {
					generateAux(length, transpose, newFixed);
				}
			}
		}
	}
	
	/**
	 * Simple check whether an array with same values as node[] already exists in nodes
	 */
	private boolean alreadyTried(int[] node) {
		for (int[] goodnode : nodes) {
			if (Arrays.equals(node, goodnode)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns number of generated nodes
	 */
	public int getNumberOfNodes() {
		return nodes.size();
	}
	
	/**
	 * Returns list of nodes generated through generate() 
	 */
	public List<int[]> getNodes() {
		return nodes;
	}
	
	/**
	 * Determines if the current nodes satisfy the conditions for NCA
	 */
	private boolean done() {
		// Done once the nodes hold triangles of every size up to degree+1.
		return inNCA(degree+1, nodes, argNames);
	}
	
	/**
	 * 
	 * @param triangleSize - necessary number of tuples to determine if loop test-results are
	 * in NCA
	 * @param nodes - collection of nodes to check
	 * @param vars - names of the variables
	 * @return true if nodes are in NCA, false if not
	 */
	private boolean inNCA(int triangleSize, List<int[]> nodes, String[] vars) {
	    if (ZenvaLioAnalyzer.DEBUG) {
	    	System.out.println("inNCA() called with arguments: size=" + triangleSize + ", nodes(length)=" + nodes.size() + ", vars(length)=" + vars.length);
	    }

	    if (vars.length == 1) { // 1 variable
	    	// With one variable, at least triangleSize distinct nodes suffice.
	    	boolean ret = nodes.size() >= triangleSize;
	    	if (ZenvaLioAnalyzer.DEBUG) 
	    		System.out.println("Returning " + ret + " for vars.size()==1");
	    	return ret;
	    }

	    // not enough nodes
	    if (nodes.size() < enough(triangleSize, vars.length)) { 
	    	if (ZenvaLioAnalyzer.DEBUG) 
	    		System.out.println("Not enough nodes!");
	    	return false;
	    }

	    /* aux structure for checking nodes - check for each distinct value of 1st variable*/
	    HashMap<Integer, List<int[]>> unique = new HashMap<Integer, List<int[]>>();

	    /* same for all tested nodes */
	    for (int i=0; i<nodes.size(); i++) {
	    	// Nodes are grouped by first coordinate; each group holds copies of the remaining
	    	// coordinates, so the stored nodes stay intact.
	    	int[] node = nodes.get(i);
	    	Integer firstVar = Integer.valueOf(node[0]);
	    	List<int[]> list = unique.get(firstVar);
	    	if (list == null) {
	    		list = new ArrayList<int[]>();
	    		unique.put(firstVar, list);
	    	}
	    	if (ZenvaLioAnalyzer.DEBUG) 
	    		System.out.println("Node: " + Arrays.toString(node));
	    	list.add(Arrays.copyOfRange(node, 1, node.length)); // copying so not to overwrite original array with data
	    }

	    /* finally, check if for all of 2nd, 3rd, etc vars unique triangles were found */
	    /* check each triangle separately, but keep track of all found*/
	    boolean[] present = new boolean[triangleSize]; // keep track of all found triangles
	    Arrays.fill(present, false);
		for (List<int[]> hyperplane : unique.values()) {
			/* Find largest triangle that fits into list of nodes */
			for (int size = Math.min(hyperplane.size(), triangleSize); size > 0; size--) {
				// Greedy matching: each hyperplane claims the largest still unclaimed size it
				// contains. Success needs sizes 1..triangleSize each claimed by a different
				// first-coordinate value, e.g. size 2 with two variables needs one value with 2
				// nodes and another with 1.
				if (!present[size-1] && inNCA(size, hyperplane, Arrays.copyOfRange(vars, 1, vars.length))) {
					present[size-1] = true;
					break; // break from inner triangle loop as soon as first size fits 
				}
			}
		}

		/* FALSE if any triangle was absent, TRUE OTHERWISE */
		for (boolean isPresent : present) {
			if (!isPresent) {
				if (ZenvaLioAnalyzer.DEBUG) 
					System.out.println("inNCA returning false!");
				return false;
			}
		}

		if (ZenvaLioAnalyzer.DEBUG) 
			System.out.println("inNCA returning true!");
		
		return true;
	}

	/**
	 * Function for discarding unnecessary nodes form 'nodes' array.
	 * Called only after a list of nodes that does fill NCA-criteria is found.
	 * Overwrites previously set 'nodes' array
	 */
	private void reduceToSquare() {
		nodes = reduceToSquareAux(degree+1, nodes, argNames);
	}

	/**
	 * Function for discarding unnecessary nodes form 'nodes' array.
	 * Called only after a list of nodes that does fill NCA-criteria is found.
	 * Basic idea is - if you find a tile of n*m nodes, you don't need (n+1)*(m+1) since it belongs to another tile.
	 * Unless it is on correct side (e.g. you *are* interested in 7*7 tile and since you haven't found 8*2 tile, 
	 * you need (7+1)*(7+1) 'wings')
	 */
	private List<int[]> reduceToSquareAux(int desiredSize, List<int[]> nodes, String[] vars) {
		if (vars.length == 1) {
			if (ZenvaLioAnalyzer.DEBUG) 
				System.out.println("[reduceToSquareAux] Return minimal list: " + nodes.subList(0, desiredSize));
			// This is a view of the first desiredSize nodes; at least that many exist because
			// inNCA() succeeded for this size.
			return nodes.subList(0, desiredSize);
		}
	
		/* aux structure for checking nodes - check for each distinct value of 1st variable*/
		HashMap<Integer, List<int[]>> unique = new HashMap<Integer, List<int[]>>();
	
		/* same for all tested nodes */
		for (int i=0; i<nodes.size(); i++) {
			int[] node = nodes.get(i);
			Integer firstVar = Integer.valueOf(node[0]);
			List<int[]> list = unique.get(firstVar);
			if (list == null) {
				list = new ArrayList<int[]>();
				unique.put(firstVar, list);
			}
			if (ZenvaLioAnalyzer.DEBUG) 
				System.out.println("[reduceToSquareAux] Node: " + Arrays.toString(node));
			list.add(Arrays.copyOfRange(node, 1, node.length)); // copying so not to overwrite original array with data
		}
		/* now we have unique triangles in planes boxed by 1st Variable */
	
		// keep tracking which triangles haven't been reduced yet
		boolean[] done = new boolean[desiredSize]; // keeps track of all found triangles
		Arrays.fill(done, false);
	
		/* triangles have already been found. Now discard unnecessary tiles */
		List<int[]> newnodes = new ArrayList<int[]>();
		// Which hyperplane claims each size follows HashMap key order, not coordinate order.
		for (Integer key : unique.keySet()) {
			List<int[]> hyperplane = unique.get(key);
			/* start at list of nodes and get list of smaller lengths */
			/* then reduce them if applicable and add to 'nodes' */
			for (int size = Math.min(hyperplane.size(), desiredSize); size > 0; size--) {
				// Same greedy as inNCA(), but each claimed hyperplane is reduced recursively to
				// its size, and its first coordinate is prepended back.
				if (!done[size-1] && inNCA(size, hyperplane, Arrays.copyOfRange(vars, 1, vars.length))) {
					List<int[]> newhyperplane = reduceToSquareAux(size, hyperplane, Arrays.copyOfRange(vars, 1, vars.length));
					for (int[] nodeEnd : newhyperplane) {
						int[] node = new int[nodeEnd.length+1];
						node[0] = key.intValue();
						for (int i=0; i<nodeEnd.length; i++) {
							node[i+1] = nodeEnd[i];
						}
						newnodes.add(node);
						if (ZenvaLioAnalyzer.DEBUG) 
							System.out.println("[reduceToSquareAux] Added node to minimal list: " + Arrays.toString(node));
					}
					done[size-1] = true;
					break; // break from inner triangle loop as soon as square size fits 
				}
			}
		}
		
		return newnodes;
	}

    /**
     * Computes exact number of necessary nodes so that condition of having all
     * delta diagonal terms equal to 0 can be checked.
     * @param deg - degree of the method to be tested, plus one
     * @param dim - number of variables
     */
    private int enough(int deg, int dim) {
	// Counts lattice points of a triangle: enough(d,1)=d and enough(d,2)=d(d+1)/2, so
	// enough(3,2)=6.
	int result = 0;
	if (dim > 0) {
	    for (int i=1; i<=deg; i++) {
		result += enough(i, dim-1);
	    }
	    return result;
	} else {
	    return 1;
	}
    }
}
