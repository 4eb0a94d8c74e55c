package zenvalio.parsetree;

/**
 * This exception represents the lack of support for a certain type.
 *
 */
public class UnsupportedTypeException extends Exception {

	static final long serialVersionUID = 203L;
	
	private String type;
	
	/**
	 * Create a new UnsupportedTypeException.
	 */
	public UnsupportedTypeException(String type) {
		// Source text of the type that could not be mapped to a class.
		this.type = type;
	}
	
	public String toString() {
		return "The type '" + type + "' is not supported by the prototype yet!";
	}
}
