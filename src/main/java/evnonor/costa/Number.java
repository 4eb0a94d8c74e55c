package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class Number extends Value {
	int number;
	
	Number(int number) {
		super(PRIMARY_LEVEL);
		this.number = number;
	}
	
	public String toString() {
		return (new Integer(number)).toString();
	}

	public boolean isConcrete() {
		return true;
	}

	public int intValue() {
		return number;
	}

	public boolean equals(Object b) {
		if (b instanceof Number && ((Number)b).intValue() == intValue())
			return true;
		return false;
	}

	// FIXME: this logic might be incomplete
	// as it considers all non-numeric expressions
	// as far away from the current expression.
	// So essentially, for example, a * x is "not a term" of a.
	public boolean hasTerm(Value v) {
		// Only a Number of equal value matches; a variable or an expression never counts as a term
		// of a number.
		if (v instanceof Number) {
			Number n = (Number) v;
			if (n.intValue() == intValue())
				return true;
			return false;
		} else 
			return false;
	}

	/* (non-Javadoc)
	 * @see evnonor.costa.Value#allTerms(java.util.Vector)
	 */
	public void allTerms(Vector<Value> terms) {
		terms.add(this);
	}

	public Value countTerm(Value v, boolean forceTotal) {
		// A match gives coefficient 1 rather than the number itself, so countTerm(3) on 3 returns
		// 1.
		return this.hasTerm(v) ? new Number(1) : null;
	}

	/* (non-Javadoc)
	 * @see evnonor.costa.Value#without(evnonor.costa.Value)
	 */
	public Value without(Value x) {
		// Removing the number itself leaves nothing, reported as null like an unclear case.
		if (this.equals(x))
			return null;
		return this; // nothing to remove
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		// Emitted as an int literal.
		return maker.Literal(this.number);
	}
}
