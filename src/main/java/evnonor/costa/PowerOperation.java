package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class PowerOperation extends BinaryOperation {
	
	PowerOperation(Value a, Value b) {
		super(a,b,BinaryOperation.POW_LEVEL);
	}

	public String toString() {
		// Operands below POW_LEVEL are parenthesised, so a product base prints as "(x*y)^2".
		return a.toString(level()) + "^" + b.toString(level());
	}

	public boolean isSymmetrical() {
		return false;
	}

	public PowerOperation create(Value a, Value b) {
		return new PowerOperation(a,b);
	}

	public boolean hasTerm(Value v) {
		if (a.equals(v))
			return true;
		// v can appear only on the left side. It cannot appear at the right side 
		return false;
	}

	public void allTerms(Vector<Value> terms) {
		// The whole power is added before the base terms; terms of the exponent are never
		// collected.
		terms.add(this);
		// a^b can be taken fully as a term
		a.allTerms(terms);
		// however, if we have x^(-2), then terms without (-2) is x
		
		// TODO: generate all terms from a^b like a^n for 1<=n<=b
	}

	public Value countTerm(Value v, boolean forceTotal) {
		if (equals(v)) {
			// I am exactly what is being searched for
			return new Number(1);
		}
		// if not exactly what is searched for, then the only possibility is 
		// that the left operand contains it
		if (b.isConcrete() && a.equals(v)) {
			// FIXME: if forceTotal forbid negative exponents
			return new PowerOperation(a, new AdditionOperation(b, new Number(-1)));
		}
		// TODO: explode (a*w)^n into n terms like a*w*(a*w)^(n-1)
		// then explode a between them, to get something like
		// a^(n-1)*a*w*(a*w)^(n-2)*(a*w)^(n-1)
		// a^0*a*w*(a*w)^(n-1)*(a*w)^(n-2)*(a*w)^(n-1)
		return null;
	}

	public Value timesTerm(Value v) {
		if (equals(v)) {
			// I am exactly what is being searched for
			return new Number(1);
		}
		// if not exactly what is searched for, then the only possibility is 
		// that the left operand contains it
		if (a.equals(v)) {
			// Unlike countTerm, this returns the exponent itself, so x^3 gives 3.
			return b;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see evnonor.costa.Value#without(evnonor.costa.Value)
	 */
	public Value without(Value x) {
		if (equals(x))
			return null;
		// Removing the base is treated the same as removing the whole power.
		if (a.equals(x))
			return null;
		return this;
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		JCTree.JCExpression lhs = a.translateToJML(maker);
		JCTree.JCExpression rhs = b.translateToJML(maker);
		
		// Builds the call Math.pow(a, b), whose result is a double rather than an int.
		JCTree.JCFieldAccess meth = maker.Select(maker.Ident("Math"), maker.Name("pow"));
		return maker.Apply(null, meth, List.of(lhs,rhs));
	}
}
