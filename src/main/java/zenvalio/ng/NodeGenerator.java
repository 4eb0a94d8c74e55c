package zenvalio.ng;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * 
 * Encapsulates different strategies for generating
 * enough test nodes that can or cannot violate 
 * analyzed condition.
 * 
 */
public interface NodeGenerator {
	/**
	 * Generates as few as possible nodes that satisfy 
	 * NCA-Configuration, and for which the loop-condition 
	 * produces true or false value, depending on the 
	 * NodeGenerator implementation. 
	 * 
	 * Generated nodes are guaranteed to be within minval 
	 * and maxval bounds.
	 * 
	 * @throws NotEnoughTestNodesException - if generator 
	 * can't generate nodes in given integer range specified 
	 * with MINVAL and MAXVAL, which satisfy the condition
	 * @throws InvocationTargetException - if something goes
	 * wrong while trying to execute loop-condition
	 */
	public void generate() throws NotEnoughTestNodesException, InvocationTargetException;
	
	/**
	 * Returns number of generated nodes
	 */
	public int getNumberOfNodes();
	
	/**
	 * Returns list of nodes generated through generate() 
	 */
	public List<int[]> getNodes();
}
