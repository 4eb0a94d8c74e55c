/*
 * Represents the maximum of two value terms. It prints as max(a,b) and becomes a Math.max call
 * when translated to JML. It is symmetric, so its operands may be swapped.
 */
package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class MaxOperation extends BinaryOperation {

	MaxOperation(Value a, Value b) {
		super(a, b, PRIMARY_LEVEL);
	}

	@Override
	public boolean isSymmetrical() {
		return true;
	}

	@Override
	public Value create(Value a, Value b) {
		return new MaxOperation(a, b);
	}

	@Override
	public String toString() {
		return "max(" + a.toString(level()) + "," + b.toString(level()) + ")";
	}

	@Override
	public boolean hasTerm(Value v) {
		// Only the two direct operands are compared. A match deeper inside either operand is not
		// found.
		return a.equals(v) ? true : b.equals(v);
	}

	@Override
	public Value countTerm(Value v, boolean forceTotal) {
		// The whole node counts once. Otherwise the first operand with a count is replaced by it,
		// with a preferred over b, and null means neither contains v.
		if (this.equals(v))
			return new Number(1);
		Value ca = a.countTerm(v, forceTotal);
		Value cb = b.countTerm(v, forceTotal);
		if (ca != null)
			return new MaxOperation(ca, b);
		else if (cb != null)
			return new MaxOperation(a, cb);
		else
			return null;
	}

	@Override
	public void allTerms(Vector<Value> terms) {
		terms.add(this);
		a.allTerms(terms);
		b.allTerms(terms);
	}

	@Override
	public Value without(Value x) {
		Value aa = a.without(x);
		Value bb = b.without(x);
		// If removing x leaves either side empty, the whole max has no meaning, so null is
		// returned.
		if (aa != null && bb != null)
			return new MaxOperation(aa, bb);
		else
			return null;
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		JCTree.JCExpression lhs = a.translateToJML(maker);
		JCTree.JCExpression rhs = b.translateToJML(maker);

		JCTree.JCFieldAccess meth = maker.Select(maker.Ident("Math"), maker.Name("max"));
		return maker.Apply(null, meth, List.of(lhs, rhs));
	}
}
