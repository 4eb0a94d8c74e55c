package zenvalio;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;
import java.util.List;

import zenvalio.parsetree.ClassTypeScanner;
import zenvalio.parsetree.CodeClass;
import zenvalio.parsetree.ParseTreeWrapper;
import zenvalio.parsetree.TypeScanner;
import zenvalio.parsetree.UndeclaredVariableException;
import zenvalio.parsetree.UnsupportedTypeException;
import zenvalio.parsetree.VariableScanner;

/**
 * This class represents variables that can be used within loop conditions or inside loop body. 
 * This means they can be local primitive variables, objects, fields of the containing class or of some object, 
 * va[i],..[...][i] for an array va,... Each such variable is treated as some primitive variable v[i]
 */
public class VarInfo {
	
	/**
	 * The four lists fullNames, placeholders, types and typeExpressions are parallel: index i in
	 * each describes the same variable, and remove() keeps them aligned.
	 */
	private List<String> fullNames; /* va[i] */
	private List<String> placeholders; /* v[i] */
	private List<Class<?>> types;
	private List<JCTree.JCExpression> typeExpressions;
	private List<String> refactor;
	
	/** Creates new VarInfo for the given variables, with placeholders equal to the full names and no types yet */
	public VarInfo (List<String> fullVariables) {
		// The given list is kept, not copied, so remove() and refactor() also shrink the caller's
		// list, which must therefore be mutable.
		fullNames = fullVariables;
		placeholders = new ArrayList<String>();
		types = new ArrayList<Class<?>>();
		typeExpressions = new ArrayList<JCTree.JCExpression>();
		refactor = new ArrayList<String>();
		
		for (String n : fullVariables) {
			// Placeholders start equal to the full names, so adapted(i) stays false until rename()
			// or setPlaceHolder() changes one.
			placeholders.add(n);
			types.add(null);
			typeExpressions.add(null);
		}
	}
	
	public int size() {
		return fullNames.size();
	}
	
	/**
	 * Returns whether or not this VarInfo represents either an array or a field
	 */
	public boolean isFieldOrArray(int i) {
		if (isArray(i) || isFieldAccess(i)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns whether or not this VarInfo represents an array. It may either be an access to an array
	 * (e.g. var[var2]) or just plain array name (var)
	 */
	public boolean isArray(int i) {
		// Needs a type at i. Before loadTypes() or setType() the entry is null and this throws
		// NullPointerException, and isFieldOrArray() has the same precondition.
		return types.get(i).isArray();
	}
	
	/**
	 * Returns whether or not this VarInfo represents an array access.
	 */
	public boolean isArrayAccess(int i) {
		if (!types.get(i).isArray()) {
			return false;
		}
		// An array type counts as an access only when the name is indexed, e.g. "va[i]"; a bare
		// "va" does not.
		return fullNames.get(i).endsWith("]");
	}
	
	/**
	 * Returns whether or not this VarInfo represents a field access. It is not necessarily a primitive type
	 */
	public boolean isFieldAccess(int i) {
		// Any dot counts, so "va.length" and "ob.f1" are both field accesses.
		return fullNames.get(i).contains(".");
	}

	/** Returns full names of variables that are represented by this VarInfo*/
	public List<String> getFullNames() {
		return fullNames;
	}
	
	/** Returns full name on i'th position */
	public String getFullName(int i) {
		return fullNames.get(i);
	}
	
	/** Returns placeholders for variables used in this VarInfo */
	public List<String> getPlaceholders() {
		return placeholders;
	}
	
	/** Returns placeholder for i'th variable */
	public String getPlaceHolder(int i) {
		return placeholders.get(i);
	}
	
	/** Sets placeholder for i'th variable to given placeholder and returns old placeholder */
	public String setPlaceHolder(int i, String placeholder) {
		return placeholders.set(i, placeholder);
	}

	/** Returns types of variables corresponding to indexes in 'fullNames' */
	public List<Class<?>> getTypes() {
		return types;
	}
	
	/**
	 * Returns type of i'th variable in this VarInfo object 
	 */
	public Class<?> getType(int i) {
		return types.get(i);
	}
	
	/** Sets type for i'th variable */
	public Class<?> setType(int i, Class<?> type) {
		return types.set(i, type);
	}
	
	/**
	 * Returns expressions of types (e.g. 'JCPrimitiveTypeTree INT') found by parsing the source code for array/field declarations corresponding to fullNames array.
	 * Not initialized if setType(int, Class) was invoked instead. */
	public List<JCTree.JCExpression> getTypeExpressions() {
		return typeExpressions;
	}
	
	public JCTree.JCExpression getTypeExpression(int i) {
		return typeExpressions.get(i);
	}
	
	/**
	 * Sets type expression for given variable AND the corresponding Class type
	 *
	 * On failure, refactors this variable and returns false.
	 * On successful type setting, returns true 
	 */
	public boolean setType(int i, JCTree.JCExpression type) throws UnsupportedTypeException {
		try {
			// If toClass() throws, refactor() removes index i entirely, and the expression just
			// stored goes with it. A false result means index i now holds the next variable.
			typeExpressions.set(i, type);
			types.set(i, TypeScanner.toClass(type));
			return true;
		} catch (UnsupportedTypeException e) {
			refactor(i);
			return false;
		}
	}
	
	public boolean adapted(int i) {
		return !fullNames.get(i).equals(placeholders.get(i));
	}
	
	/**
	 * Infers types of given variables (in this VarInfo object) based on corresponding declarations from the source code
	 */
	public void loadTypes(ParseTreeWrapper code, int classIndex, int methIndex) throws UnsupportedTypeException, UndeclaredVariableException {
		if (ZenvaLioAnalyzer.DEBUG) {
			System.out.println("[VarInfo] Trying to load types for: " + fullNames);
		}
		ArrayList<CodeClass> codeclasses = ClassTypeScanner.getTypes(code.getInputTree());
		for (int i=0; i<size(); i++) {
			try {
				// A failed setType() has already removed entry i, so i is decremented to revisit
				// that index, which now holds the following variable.
				if(!setType(i, TypeScanner.getExpression(getFullName(i), code.getMethod(classIndex, methIndex), code.getInputTree(), codeclasses))) {
					i--;
				}
			} catch (UndeclaredVariableException e) {
				// Undeclared names go to the refactor list the same way, and the index is
				// revisited.
				refactor(i);
				i--;
			}
		}
		
		if (ZenvaLioAnalyzer.DEBUG) {
			System.out.println("[VarInfo] Found: " + typeExpressions);
		}
	}
	
	public int findFullName(String n) {
		for (int i = 0; i < size(); i++) {
			if (fullNames.get(i).equals(n)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns all full variable names that must be refactored so that they fit criteria (e.g. identifying static array
	 * variables). For example objects with static methods, fields that are Strings etc.
	 */
	public List<String> getRefactoredObjects() {
		return refactor;
	}
	
	/**
	 * Deletes them from 'fullNames' array and all other arrays and adds them to 'refactor' list.
	 * Effectively eliminates i'th variable from all structures.
	 */
	public void refactor(int i) {
		refactor.add(fullNames.get(i));
		remove(i);
	}
	
	/**
	 * Later indices shift down by one; the refactor list is not touched.
	 */
	public void remove(int i) {
		fullNames.remove(i);
		placeholders.remove(i);
		types.remove(i);
		typeExpressions.remove(i);
	}
	
	/**
	 * Renames variables in the body of the loop. Calls loadTypes() first.
	 * All variables of the form var[i] will be replaced with var_i
	 * Fields will be replaced with their full name with dots turned into underscores, and full name (e.g. class1.ob.f1.f2) will be in fullNames
	 */
	public void rename(ParseTreeWrapper code, int classIndex, int methIndex, int loopIndex) throws UnsupportedTypeException, UndeclaredVariableException {
		// loadTypes() may remove entries, so size() and all indices are read only after it.
		loadTypes(code, classIndex, methIndex);
		JCTree.JCStatement loopCopy = code.getLoop(classIndex, methIndex, loopIndex);
		for (int i=0; i<size(); i++) {
			if (isFieldOrArray(i)) {
				JCTree.JCExpression type = getTypeExpression(i);
				String fullName = getFullName(i);
				if ((type instanceof JCTree.JCArrayTypeTree) && fullName.endsWith("]")) {
					// Indexed access gets the array name plus its position, e.g. "va[i]" at index
					// 2 becomes "va_2".
					String newName = fullName.substring(0, fullName.indexOf('[')) + "_" + i;
					// On a clash with a name already in the loop, the smallest free suffix is
					// appended: if "va_2" is taken it becomes "va_2_0", then "va_2_1".
					if (VariableScanner.containsVar(loopCopy, newName)) {
						// 'newName' exists in the body of this loop. Fix that
						int j = 0;
						while (VariableScanner.containsVar(loopCopy, newName + "_"+ j)) {
							j++;
						}
						newName += "_" + j;
					}
					fullNames.set(i, fullName);
					// The placeholder stands for one element, so its type becomes the element
					// type, e.g. int[] becomes int.
					typeExpressions.set(i, ((JCTree.JCArrayTypeTree)type).elemtype);
					types.set(i, TypeScanner.toClass(((JCTree.JCArrayTypeTree)type).elemtype));
					placeholders.set(i, newName);
				} else {
					// A field chain becomes one identifier, e.g. "ob.f1.f2" gives "ob_f1_f2";
					// clashes are resolved as above.
					String newName = fullName.replace('.', '_');
					if (VariableScanner.containsVar(loopCopy, newName)) {
						// 'newName' exists in the body of this loop. Fix that
						int j = 0;
						while (VariableScanner.containsVar(loopCopy, newName + "_"+ j)) {
							j++;
						}
						newName += "_" + j;
					}
					setPlaceHolder(i, newName);
					if (type instanceof JCTree.JCArrayTypeTree) {
						if (fullName.endsWith(".length")) {
							typeExpressions.set(i, ((JCTree.JCArrayTypeTree)type).elemtype);
							types.set(i, TypeScanner.toClass(((JCTree.JCArrayTypeTree)type).elemtype));
						}
					}
				}
			}
		}
		if (ZenvaLioAnalyzer.DEBUG) {
			System.out.println("Final variables: " + fullNames);
			System.out.println("Placeholders: " + placeholders);
		}
	}
}
