package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

abstract class Value {
	
	int level;
	/**
	 * A higher level binds tighter; an operand prints parenthesised when its level is below the
	 * level its parent requires.
	 */
	final static int PRIMARY_LEVEL = 4;
	final static int POW_LEVEL = 3;
	final static int MUL_LEVEL = 2;
	final static int PLUS_LEVEL = 1; // for plus and minus
	final static int TOP_LEVEL = 0;

	Value(int level) {
		this.level = level;
	}
	
	abstract public boolean isConcrete();

	public String toString(int requiredLevel) {
		String str = this.toString();
		// With MUL_LEVEL required, a PLUS_LEVEL value "x+1" prints as "(x+1)", while an equal or
		// higher level prints bare.
		return (this.level() >= requiredLevel) ? str : "(" + str + ")";   
	}

	abstract public String toString();
	
	public int level() {
		return this.level;
	}
	
	// Whether term v is present in the whole expression as an additional summand or a non-auxiliary multiplier
	abstract public boolean hasTerm(Value v);

	/* There shall be one occurrence of the term "v". 
	 * Returns the coefficient of term v, Number(1) if this is exactly v,
	 * or null if v is not a term here.
	 */
	abstract public Value countTerm(Value v, boolean forceTotal);

	/* There shall be one occurrence of the term "v". And returns the coefficient on this term.
	 * By default the same as countTerm(v, true).
	 */
	public Value timesTerm(Value v) {
		// PowerOperation overrides this to return the bare exponent.
		return countTerm(v, true);
	}

	// Generate list of all non-trivial terms this expression consists of 
	abstract public void allTerms(Vector<Value> terms);

	// Generates the expression where the term "v" is missing (assuming there is only one such term of multiplies assumed to be "v")
	// Considers "v" as a whole multiplier.
	// For example: Multiplication(v,w) --> w
	// If anything required is unclear, returns null.
	abstract public Value without(Value v);
	
	// Translates to a JML expression
	abstract public JCTree.JCExpression translateToJML(JmlTree.Maker maker);
}
