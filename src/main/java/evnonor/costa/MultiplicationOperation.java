package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

/**
 * Product of two operands; hasTerm, countTerm and without search the left operand before the
 * right.
 */
class MultiplicationOperation extends BinaryOperation {
	
	MultiplicationOperation(Value a, Value b) {
		super(a,b,BinaryOperation.MUL_LEVEL);
	}

	public String toString() {
		// An operand below MUL_LEVEL is parenthesised, so a sum operand prints as "(x+1)*y".
		return a.toString(level()) + "*" + b.toString(level());
	}

	public boolean isSymmetrical() {
		// TODO: consider division also
		return true;
	}

	public MultiplicationOperation create(Value a, Value b) {
		return new MultiplicationOperation(a,b);
	}

	public boolean hasTerm(Value v) {
		if (a.equals(v) || b.equals(v))
			return true;
		return false; // FIXME: check for full fractions like 2 * (x - y)
	}

	public void allTerms(Vector<Value> terms) {
		a.allTerms(terms);
		// Operand terms go in first and the product itself last, so x*y yields x, y, x*y.
		b.allTerms(terms);
		// the product itself is also a term
		terms.add(this);
	}

	// Returns the coefficient of v if there is an occurrence of v*w,
	// or null if it turns out to be not possible.
	public Value countTerm(Value v, boolean forceTotal) {
		if (equals(v)) {
			// I am exactly what is being searched for
			return new Number(1);
		}
		// if not exactly what is searched for, then the only possibility is 
		// that one of the operands contains it
		Value ca = a.countTerm(v, forceTotal);
		// If both operands contain v, only ca is used.
		Value cb = b.countTerm(v, forceTotal);
		// the operand a takes precedence if both contain the term
		if (ca != null) {
			// TODO: explode (a*b)*v into two terms: a*b*v and invert b
			return new MultiplicationOperation(ca, b);
		} else if (cb != null) {
			// TODO: explode (a*b)*v into two terms: a*b*v and invert a
			return new MultiplicationOperation(a, cb);
		}
		// Neither the whole product nor either operand contains v.
		return null;
	}

	/* (non-Javadoc)
	 * @see evnonor.costa.Value#without(evnonor.costa.Value)
	 */
	public Value without(Value x) {
		if (equals(x))
			return null;
		Value woa = a.without(x);
		if (woa == null)
			// unable to reduce
			return null;
		// b is reduced only if a came back unchanged, so at most one operand is reduced.
		if (!woa.equals(a)) {
			// could reduce a
			return new MultiplicationOperation(woa, b);
		}
		Value wob = b.without(x);
		if (wob == null)
			// unable to reduce
			return null;
		// might have reduced b or not
		return new MultiplicationOperation(a, wob);
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		JCTree.JCExpression lhs = a.translateToJML(maker);
		JCTree.JCExpression rhs = b.translateToJML(maker);
		return maker.Binary(JCTree.Tag.MUL, lhs, rhs);
	}
}
