package zenvalio.parsetree;

/**
 * An exception to express an undeclared variable in the subset of code we analyzed.
 *
 */
public class UndeclaredVariableException extends Exception {
	
	static final long serialVersionUID = 207L;
	
	/**
	 * Holds whatever text the thrower passes, which is not always a variable name.
	 */
	public String var;
	
	public UndeclaredVariableException (String var) {
		this.var = var;
	}

	public String toString() {
		return "Undeclared variable: " + var;
	}
}
