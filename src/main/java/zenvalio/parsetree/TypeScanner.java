package zenvalio.parsetree;

import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;

import java.lang.reflect.Array;
import java.util.ArrayList;

import zenvalio.ZenvaLioAnalyzer;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * This class provides functionality to get the types of variables.
 *
 */
public class TypeScanner extends JmlTreeScanner implements IJmlVisitor {
	private String var;
	private ArrayList<String> varSplit;
	private JCTree.JCExpression type;
	private JCTree meth;

	private TypeScanner(String var) {
		this.var = var;
		splitVar();
	}
	
	private TypeScanner(String var, JCTree meth) {
		this.var = var;
		splitVar();
		this.meth = meth;
	}
	
	/**
	 * For "a.b.c" this gives [a, b, c]. For a name with no dot the list stays empty, so
	 * declarations then match only on the exact name.
	 */
	private void splitVar() {
		this.varSplit = new ArrayList<String>();
		if(var.contains(".")) {
			String[] splitVar = var.split("\\.");
			for(int i = 0; i < splitVar.length; i++) {
				varSplit.add(splitVar[i]);
			}
		}
	}
	
	/**
	 * Get the type of the specified variable.
	 * @throws UnsupportedTypeException
	 */
	public static Class<?> getType(String var, JCTree tree) throws UnsupportedTypeException, UndeclaredVariableException {
		// meth stays null, so declarations in every method of the tree are visited. The last
		// matching declaration scanned decides the type.
		TypeScanner ts = new TypeScanner(var);
		ts.scan(tree);
		if(ts.type == null)	// declared nowhere in the tree
			throw new UndeclaredVariableException(var);
		return toClass(ts.type);
	}
	
	/**
	 * Get the type of the specified variable.
	 */
	public static Class<?> getType(String var, JCTree meth, JCTree cls, ArrayList<CodeClass> classes) throws UnsupportedTypeException, UndeclaredVariableException {
		return toClass(getExpression(var, meth, cls, classes));
	}
	
	/**
	 * Get the type of the specified variable.
	 * meth = The specific method the search is limited to
	 * @throws UnsupportedTypeException 
	 * @throws UndeclaredVariableException 
	 */
	public static JCTree.JCExpression getExpression(String var, JCTree meth, JCTree cls, ArrayList<CodeClass> classes) throws UnsupportedTypeException, UndeclaredVariableException {
		TypeScanner ts = new TypeScanner(var, meth);
		if(ts.varSplit.size() > 1) {	//i.e. a.b.c
			JCTree.JCExpression parent;
			JCTree.JCExpression tp = null;
			int i = 0;
			// "this.x" is looked up as "x" among the fields: no method is scanned, so a local x
			// does not count.
			if(ts.varSplit.get(0).contentEquals("this")) {	//ignore "this" part
				i++;
				meth = null;
				ts.meth = cls;
			}
			parent = ts.getVarType(ts.varSplit.get(i), meth, cls);	//first element of variable (i.e. "a")
			i++;
			while(parent != null && i < ts.varSplit.size()) {
				if(parent instanceof JCTree.JCArrayTypeTree && ts.varSplit.get(i).contentEquals("length")) {	//a.length = int
					return new JCTree.JCPrimitiveTypeTree(TypeTag.INT) {};	// its constructor is protected
				}
				// Fields are resolved one segment at a time against the class whose name equals
				// the previous segment's type text.
				tp = ts.getChildType(parent, ts.varSplit.get(i), classes);	//ask the children (classes) if they know type of b its var c (i.e. "b.c")
				parent = tp;
				i++;
			}
			if(parent == null) {
				throw new UndeclaredVariableException("Variable not found in class definitions");
			} else {
				return parent;
			}
		} else {
			// "a[i]" is reduced to "a", so the declared type of the array is returned.
			if(var.contains("[") && var.contains("]")) {
				var = var.substring(0, var.indexOf('['));
			}
			if(ts.getVarType(var, meth, cls) == null)	// declared neither in the method nor in the class
				throw new UndeclaredVariableException(var);
			return ts.type;
		}
	}
	
	/**
	 * checks if the variable is declared in the method and the class
	 * otherwise: return null
	 */
	private JCTree.JCExpression getVarType(String var, JCTree meth, JCTree cls) {
		// type is never reset. The class is scanned only when the method gave no match, so a local
		// declaration wins over a field of the same name.
		this.var = var;
		scan(meth);
		if(type == null) {
			scan(cls);
		}
		return type;
	}

	/**
	 * @return	the type at the position i.e. c (type of c for a.b.c)
	 *  		null if not in classes
	 */
	private JCTree.JCExpression getChildType(JCTree.JCExpression parent, String child, ArrayList<CodeClass> classes) {
		for(int i = 0; i < classes.size(); i++) {
			if(classes.get(i).getName().equals(parent.toString())) {
				CodeClass current = classes.get(i);
				// getFields() and getTypes() are read as parallel arrays: the field at index j has
				// the type at index j.
				for(int j = 0; j < current.getFields().length; j++) {
					if(current.getFields()[j].equals(child)) {
						return current.getTypes()[j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Map types according to type description.
	 * @throws UnsupportedTypeException
	 */
	public static Class<?> toClass(JCTree.JCExpression type) throws UnsupportedTypeException {
		
		if(ZenvaLioAnalyzer.DEBUG)System.out.println("Looking up type: " + type);
		
		// Matching is on the source text of the type, so only these seven spellings map to
		// primitive classes.
		if(type.toString().equals("int")) {
			return Integer.TYPE;
		} else if(type.toString().equals("short")) {
			return Short.TYPE;
		} else if(type.toString().equals("long")) {
			return Long.TYPE;
		} else if(type.toString().equals("byte")) {
			return Byte.TYPE;
		} else if(type.toString().equals("char")) {
			return Character.TYPE;
		} else if(type.toString().equals("float")) {
			return Float.TYPE;
		} else if(type.toString().equals("double")) {
			return Double.TYPE;
		}
		
		if(type instanceof JCTree.JCArrayTypeTree) {
			JCTree.JCArrayTypeTree at = (JCTree.JCArrayTypeTree) type;
			// Builds the array class from a one-element instance. For example, int[][] recurses to
			// int[] and then to int, giving int[][].class.
			return Array.newInstance(toClass(at.elemtype), 1).getClass();
		} else {
			try {
				// Needs a fully qualified name. A bare "String" is not found and becomes an
				// UnsupportedTypeException.
				return Class.forName(type.toString());
			} catch (ClassNotFoundException e) {
				throw new UnsupportedTypeException(type.toString());
			}
		}
	}


	@Override
	public void visitJmlVariableDecl(JmlTree.JmlVariableDecl tree) {
		String name = tree.name.toString();
		// A declaration named after the first segment of a dotted name sets the type. Later
		// matches overwrite earlier ones.
		if(varSplit.indexOf(name) == 0) {	//i.e. a.b.c search for a
			this.type = tree.vartype;
		}
		if(name.equals(var)) {
			this.type = tree.vartype;
			if(ZenvaLioAnalyzer.DEBUG) System.out.println("Found VarDecl: " + var + ", type: " + tree.vartype);
		}
	}

	@Override
	public void visitJmlMethodDecl(JmlTree.JmlMethodDecl tree) {
		// With meth set, only the body of the method equal to meth is scanned. Other methods are
		// skipped entirely.
		if(meth != null) {
			if(meth.equals(tree)) {
				super.visitJmlMethodDecl(tree);
			}
		} else {
			super.visitJmlMethodDecl(tree);	
		}
	}
}
