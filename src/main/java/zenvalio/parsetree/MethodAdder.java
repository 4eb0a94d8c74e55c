/*
 * Appends a list of trees to the members of one class declaration, chosen by its zero-based
 * position among the class declarations that the scan reaches.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

public class MethodAdder extends JmlTreeScanner implements IJmlVisitor{

	List<JCTree> meths;
	int curIndex;
	int classIndex;
	
	private MethodAdder(List<JCTree> meths, int classIndex){
		this.meths = meths;
		this.classIndex = classIndex;
		curIndex = 0;
	}
	
	public static void add(List<JCTree> meths, JCTree tree, int classIndex){
		MethodAdder ma = new MethodAdder(meths, classIndex);
		ma.scan(tree);
	}
	
	public static void addSingle(JCTree.JCMethodDecl m, JCTree tree, int classIndex){
		List<JCTree> meths = List.of(m);
		add(meths,tree, classIndex);
	}
	
	@Override
	public void visitJmlClassDecl(JmlTree.JmlClassDecl tree){
		// Class bodies are not scanned further, so nested classes are not counted; with classIndex
		// 1, the second class reached gets the trees.
		if(curIndex == classIndex){
			tree.defs = tree.defs.appendList(meths);
		}
		curIndex++;
	}
	
}
