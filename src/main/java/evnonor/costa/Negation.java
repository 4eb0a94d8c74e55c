/*
 * Represents the arithmetic negation of a wrapped Value; it prints with a leading minus and
 * becomes a JML unary minus. Term queries go to the wrapped value, and countTerm and without wrap
 * any non-null result in a new Negation so the sign carries into the coefficient or remainder,
 * while null passes through unchanged.
 */
package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class Negation extends Value {
	Value value;
	
	Negation(Value value) {
		super(Value.PRIMARY_LEVEL);
		this.value = value;
	}
	
	public String toString() {
		// Values below primary level get brackets, so a product prints as -(a*b) but a variable
		// prints as -x.
		return "-" + value.toString(level());
	}
	
	public boolean isConcrete() {
		return value.isConcrete();
	}

	public boolean equals(Object b) {
		if (b instanceof Negation && ((Negation)b).value.equals(value))
			return true;
		return false;
	}

	public boolean hasTerm(Value v) {
		return this.value.hasTerm(v); 
	}

	public void allTerms(Vector<Value> terms) {
		this.value.allTerms(terms);  
	}

	public Value countTerm(Value v, boolean forceTotal) {
		Value count = this.value.countTerm(v, forceTotal);
		return count != null ? new Negation(count) : null; 
	}
	
	/* (non-Javadoc)
	 * @see evnonor.costa.Value#without(evnonor.costa.Value)
	 */
	public Value without(Value x) {
		// FIXME?: do we consider (-x) non-zero if x is non-zero?
		Value wo = value.without(x);
		return (wo != null) ? new Negation(wo) : null;
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		return maker.Unary(JCTree.Tag.NEG, this.value.translateToJML(maker));
	}
}
