/*
 * Collects the names a subtree uses and the names it declares, then compares the two lists.
 * Identifiers are recorded by name, and field or array accesses by their whole printed text, such
 * as "a.b" or "arr[i]". Each entry is kept at most once. getUndeclaredVars returns, in first-seen
 * order, the used names that no declaration matches; containsVar checks both lists.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvalio.ZenvaLioAnalyzer;
import zenvalio.VarInfo;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * This class provides functionality to get the undeclared variables in a
 * subtree.
 *
 */
public class VariableScanner extends JmlTreeScanner implements IJmlVisitor {
	
	private List<String> variables;
	private List<Name> varDecls;
	/** The tree getUndeclaredVars is asked about; only its own for-loop init is left out. */
	private JCTree root;
	
	public VariableScanner() {
		variables = new ArrayList<String>();
		varDecls = new ArrayList<Name>();
	}
	
	/**
	 * Returns whether or not the subtree contains a variable named var. 
	 */
	public static boolean containsVar(JCTree tree, Name var) {
		return containsVar(tree, var.toString());
	}
	
	public static boolean containsVar(JCTree tree, String var) {
		VariableScanner scanner = new VariableScanner();
		scanner.scan(tree);
		// Matching is on whole text: a tree holding only a.b gives false for "a".
		if (containsName(var, scanner.varDecls) || containsNameString(var, scanner.variables)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static VarInfo getUndeclaredVars(JCTree tree) {
		VariableScanner scanner = new VariableScanner();
		scanner.root = tree;
		scanner.scan(tree);
		List<String> undeclaredVars = new ArrayList<String>();
		for (int i = 0; i < scanner.variables.size(); i++) {
			// A declaration anywhere in the subtree counts, even one after the use, since the
			// check runs after the full scan.
			if (!containsName(scanner.variables.get(i), scanner.varDecls)) {
				undeclaredVars.add(scanner.variables.get(i));
				if (ZenvaLioAnalyzer.DEBUG) System.out.println("Variable " + scanner.variables.get(i) + " is not declared in the given syntax tree.");
			}
		}
		return new VarInfo(undeclaredVars);
	}
	
	@Override
	public void visitIndexed(JCTree.JCArrayAccess tree) {
		// Does not descend, so the i in arr[i] is not recorded on its own.
		if (!variables.contains(tree.toString())) variables.add(tree.toString());
	}
	
	@Override
	public void visitIdent(JCTree.JCIdent tree) {
		// Names differing only in case, such as "Count" and "count", are distinct and each recorded.
		if(!containsNameString(tree.name.toString(), variables) && !tree.name.toString().equalsIgnoreCase("this")) {
			variables.add(tree.toString());
		}
		super.visitIdent(tree);
	}
	
	@Override
	public void visitSelect(JCTree.JCFieldAccess field) {
		if(!containsNameString(field.toString(), variables)) {
			variables.add(field.toString());
		}
	}

	@Override
	public void visitJmlVariableDecl(JmlTree.JmlVariableDecl tree) {
		// The declared type is not scanned, so type names never count as used.
		this.varDecls.add(tree.name);
	    scan(tree.mods);
	    scan(tree.init);
	}
	
	@Override
	public void visitJmlForLoop(JmlTree.JmlForLoop loop) {
		if (loop != root) {	// a nested loop declares its own variables
			super.visitJmlForLoop(loop);
			return;
		}
		// For the root loop, a clone with init cleared is scanned, so those declarations are
		// skipped while the root keeps its init. Given for(int i=0;i<n;i++) as root, both i and n
		// come out undeclared.
		JmlTree.JmlForLoop copy = (JmlTree.JmlForLoop) loop.clone();
		copy.init = null;
		super.visitJmlForLoop(copy);
	}
	
	@Override
	public void visitApply(JCTree.JCMethodInvocation tree) {
		// Only arguments are scanned; the method name and receiver are not recorded.
		scan(tree.args);
	}
	
	@Override
	public void visitNewClass(JCTree.JCNewClass tree) {
		scan(tree.def);
	}

	private static boolean containsName(String name, List<Name> lst) {
		Iterator iterator = lst.iterator();
		Name n;
		while(iterator.hasNext()) {
			n = (Name) iterator.next();
			if(n.toString().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean containsNameString(String name, List<String> lst) {
		Iterator iterator = lst.iterator();
		String n;
		while(iterator.hasNext()) {
			n = (String) iterator.next();
			if(n.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
