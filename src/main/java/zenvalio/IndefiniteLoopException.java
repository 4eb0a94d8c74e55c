package zenvalio;

import java.util.Arrays;

/**
 * Thrown when the tested loop does not end for a test node.
 */
public class IndefiniteLoopException extends Exception {

	static final long serialVersionUID = 202L;

	private Object[] args;

	/** @param args The arguments the loop did not end for. */
	public IndefiniteLoopException(Object[] args) {
		this.args = args;
	}

	public String toString() {
		return "The loop does not terminate for the arguments " + Arrays.deepToString(args) + ".";
	}
}
