package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCArrayAccess;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * ObjectScanner collects object values used and declared in the parse tree.
 *
 */
public class ObjectScanner extends JmlTreeScanner implements IJmlVisitor {

	
	public ObjectScanner(){
		usedObjects = new ObjectSet();
		declaredObjects = new ObjectSet();
	}
	
	/**
	 * Identifiers count as used only while the target or the arguments of a method call are
	 * scanned. inApply is cleared when that call finishes, inArg is set back to what it was, so
	 * the later arguments of an enclosing call still count.
	 */
	boolean 	inApply = false,
				inArg = false;
	ObjectSet 	usedObjects,
				declaredObjects;
	
	@Override
	public void visitVarDef(JCVariableDecl tree){
		// Every declared name is recorded, whatever its type.
		this.declaredObjects.add(tree.name.toString());
		this.scan(tree.mods);
		this.scan(tree.vartype);
		this.scan(tree.init);
	}
	
	@Override
	public void visitApply(JCMethodInvocation tree){
		boolean outerArg = inArg;
		inApply = true;
		this.scan(tree.meth);
		inApply = false;

		inArg = true;
		this.scan(tree.args);
		inArg = outerArg;
	}
	
	@Override 
	public void visitSelect(JCFieldAccess tree){
		// Only the qualifier is scanned, so in a.b(x) the names a and x are recorded but not b.
		this.scan(tree.selected);
	}
	
	@Override
	public void visitIndexed(JCArrayAccess tree){
		// The index is not scanned, so names used only inside an index are not recorded.
		this.scan(tree.indexed);
	}
	
	@Override
	public void visitIdent(JCIdent tree){
		if(inApply || inArg)
			usedObjects.add(tree.toString());
	}
	
	/**
	 * Each call scans the tree anew.
	 */
	public static ObjectSet getUsedObjects(JCTree tree){
		ObjectScanner scanner = new ObjectScanner();
		scanner.scan(tree);
		return scanner.usedObjects;
	}
	
	public static ObjectSet getDeclaredObjects(JCTree tree){
		ObjectScanner scanner = new ObjectScanner();
		scanner.scan(tree);
		return scanner.declaredObjects;
	}
}
