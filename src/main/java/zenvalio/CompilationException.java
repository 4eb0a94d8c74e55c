package zenvalio;

/**
 * Thrown when the source prepared for testing does not compile.
 */
public class CompilationException extends Exception {

	static final long serialVersionUID = 201L;

	/** @param errors The compiler's output. */
	public CompilationException(String errors) {
		super(errors);
	}

	public String toString() {
		return "The code prepared for testing does not compile: " + getMessage();
	}
}
