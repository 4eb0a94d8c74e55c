/*
 * Represents the sum of two cost-expression Values, at PLUS_LEVEL precedence. It prints itself as
 * infix text, turning an added negation or negative number into subtraction. Term queries recurse
 * into both operands, and create and without build new sums. The sum converts to an OpenJML binary
 * PLUS node built from both translated operands.
 */
package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class AdditionOperation extends BinaryOperation {
	
	AdditionOperation(Value a, Value b) {
		super(a, b, PLUS_LEVEL);
	}
	public boolean isSymmetrical () {
		return true;
	}
	
	public String toString() {
		// a + Negation(c) prints as "a-c", with c printed at one level above this sum's. a +
		// Number(-3) prints as "a-3".
		if (b instanceof Negation) {
			Negation n = (Negation) b;
		    return a.toString(level()) + "-" + n.value.toString(level() + 1);
		} else if (b instanceof Number && ((Number) b).intValue() < 0) {
			return a.toString(level()) + "-" + new Integer(-((Number) b).intValue()).toString();
		} else {
		    return a.toString(level()) + "+" + b.toString(level());
		}
	}
	
	public AdditionOperation create (Value a, Value b) {
		return new AdditionOperation(a, b);
	}
	
	public boolean hasTerm(Value v) {
		if(a.hasTerm(v) || b.hasTerm(v))
			return true;
		else
			return false;
	}
	
	/**
	 * Appends in post-order: the first operand's terms, then the second's, then this sum itself.
	 */
	public void allTerms(Vector<Value> terms) {
		a.allTerms(terms);
		b.allTerms(terms);
		terms.add(this);
	}
	
	/**
	 * A sum equal to v counts as 1. Otherwise the counts of both operands are added when both
	 * exist. If only one exists, forceTotal gives null and its absence gives that one count.
	 */
	public Value countTerm(Value v, boolean forceTotal) {
		if(this.equals(v))
			return new Number(1);
		
		Value ca = a.countTerm(v, forceTotal);
		Value cb = b.countTerm(v, forceTotal);
		
		if(ca != null && cb != null) 
			return new AdditionOperation(ca, cb);
		else if(forceTotal)
			return null;
		else
			return (ca != null) ? ca : cb;
	}
	
	/**
	 * If the whole sum equals x the result is null, and an operand equal to x leaves only the
	 * other operand. Otherwise x is removed from both sides into a new sum.
	 */
	public Value without(Value x) {
		if(this.equals(x))
			return null;
		else if(a.equals(x))
			return b;
		else if(b.equals(x))
			return a;
		else
			return new AdditionOperation(a.without(x),b.without(x));
	}
	
	
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker){
	    JCTree.JCExpression lhs = a.translateToJML(maker);
	    JCTree.JCExpression rhs = b.translateToJML(maker);
	    return maker.Binary(JCTree.Tag.PLUS, lhs, rhs);
	}
	
}
