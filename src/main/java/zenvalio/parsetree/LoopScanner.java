/*
 * Collects the JML while, for and do-while loop nodes of a tree into a list, each one recorded
 * when the single scan started by getLoops reaches it.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

public class LoopScanner extends JmlTreeScanner implements IJmlVisitor {

	private List<JCTree.JCStatement> loops;

	public LoopScanner(){
		loops = new ArrayList<JCTree.JCStatement>();
	}

	public static List<JCTree.JCStatement> getLoops(JCTree tree){
		LoopScanner scanner = new LoopScanner();
		scanner.scan(tree);
		return scanner.loops;
	}

	public void visitJmlWhileLoop(JmlTree.JmlWhileLoop tree){
		// The loop is added before its children are scanned, so an outer loop always comes before
		// any loop nested inside it.
		loops.add(tree);
		super.visitJmlWhileLoop(tree);
	}

	public void visitJmlForLoop(JmlTree.JmlForLoop tree){
		loops.add(tree);
		super.visitJmlForLoop(tree);
	}

	public void visitJmlDoWhileLoop(JmlTree.JmlDoWhileLoop tree){
		loops.add(tree);
		super.visitJmlDoWhileLoop(tree);
	}
}
