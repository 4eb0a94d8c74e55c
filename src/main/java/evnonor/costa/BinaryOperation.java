/*
 * Base for two-operand Values: holds the replaceable operands a and b and hands a precedence level
 * to Value. Equality needs the same concrete class and equal operands in the same order, so a+b
 * and b+a differ even when isSymmetrical is true. Subclasses supply create to rebuild themselves
 * with new operands.
 */
package evnonor.costa;

abstract class BinaryOperation extends Value {
	Value a;
	Value b;

	BinaryOperation(Value a, Value b, int level) {
		super(level);
		this.a = a;
		this.b = b;
	}
	
	public boolean isConcrete() {
		if (a.isConcrete() && b.isConcrete())
		  return true;
		else
		  return false;
	}
	
	public abstract boolean isSymmetrical ();
	
	public Value firstComponent () {
		return a;
	}
	
	public Value secondComponent () {
		return b;
	}

	public void setFirstComponent(Value a) {
		this.a = a;
	}
	
	public void setSecondComponent(Value b) {
		this.b = b;
	}
	
	public boolean equals (Object _alt) {
		if (! (_alt instanceof BinaryOperation)) {
			return false;
		}
		
		BinaryOperation alt = (BinaryOperation) _alt;
		
		if (! this.getClass().equals(alt.getClass())) {
			return false;
		}
		
	    if (a.equals(alt.firstComponent()) && b.equals(alt.secondComponent())) {
	    	return true;
	    } else {
	    	return false;
	    }

	}
	
	public abstract Value create(Value a, Value b);

}
