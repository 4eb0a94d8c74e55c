package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * scans the code for all methods(which have a body).
 *
 */

public class MethodScanner extends JmlTreeScanner implements IJmlVisitor{

	private List<JmlTree.JmlMethodDecl> methods;

	public MethodScanner(){
		this.methods = new ArrayList<JmlTree.JmlMethodDecl>();
	}

	public static List<JmlTree.JmlMethodDecl> getMethods(JCTree tree){
		MethodScanner scanner = new MethodScanner();
		scanner.scan(tree);
		return scanner.methods;
	}

	/**
	 * Methods without a body, such as abstract ones, are skipped. Super is not called, so methods
	 * of classes declared inside a method body are not collected.
	 */
	public void visitJmlMethodDecl(JmlTree.JmlMethodDecl tree){
		//only add methods that have actual bodies
		if(tree.body != null)
			methods.add(tree);
	}
}
