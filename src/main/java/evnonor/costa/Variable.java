package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.util.Vector;

import org.jmlspecs.openjml.JmlTree;

class Variable extends Value {
	String name;
	
	Variable(String name) {
		super(PRIMARY_LEVEL);
		this.name = name;
	}
	
	public String toString() {
		return name;
	}

	public boolean isConcrete() {
		return false;
	}

	public boolean equals(Object b) {
		// Equality is by name only, so two Variables named "n" are equal.
		if (b instanceof Variable && ((Variable)b).toString().equals(toString()))
			return true;
		return false;
	}

	// Considers the object with the same name as the same object.
	// Does not differentiate different object of the same type
	public boolean hasTerm(Value v) {
		if (v instanceof Variable) {
			Variable var = (Variable) v;
			return this.name.equals(var.name);
		} else 
			return false;
	}

	public void allTerms(Vector<Value> terms) {
		terms.add(this);
	}

	public Value countTerm(Value v, boolean forceTotal) {
		// A name match gives coefficient 1.
		return hasTerm(v) ? new Number(1) : null;
	}
	
	public Value without(Value x) {
		// Removing the variable itself yields null; any other value leaves it unchanged.
		if (this.equals(x))
			return null;
		return this; // nothing to remove
	}

	@Override
	public JCTree.JCExpression translateToJML(JmlTree.Maker maker) {
		// Emitted as a bare identifier with the same name.
		return maker.Ident(this.name);
	}
}
