/*
 * Checked exception carrying the condition text and the min and max bounds in which too few test
 * nodes were found; toString reports them.
 */
package zenvalio.ng;

/**
 * Thrown when criteria for generating enough
 * test nodes are not met. 
 */
public class NotEnoughTestNodesException extends Exception {
	static final long serialVersionUID = 220;
	
	private String condition;
	private int minval;
	private int maxval;
	
	public NotEnoughTestNodesException(String condition, int minval, int maxval) {
		this.condition = condition;
		this.minval = minval;
		this.maxval = maxval;
	}
	
	/**
	 * Only toString carries these values, since no message is passed to the superclass and
	 * getMessage stays null.
	 */
	public String toString() {
		return "Not enough test-nodes can be found that satisfy "
				+ "NCA-configuration and loop condition " 
				+ condition + " between " + minval + " and " + maxval + ". ";
	}
}
