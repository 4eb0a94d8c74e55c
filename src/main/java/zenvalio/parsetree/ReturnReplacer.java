package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Name;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * This class replaces return statements.
 */
public class ReturnReplacer extends JmlTreeScanner implements IJmlVisitor {
	private JmlTree.Maker M;
	private Name name;
	
	private ReturnReplacer(Name name, Context context) {
		M = JmlTree.Maker.instance(context);
		this.name = name;
	}
	
	/** Replaces the expression of every return statement in the tree by the passed identifier.
	 * @param varname The identifier to return.
	 * @param tree The tree in which to replace.
	 * @param context The Open JML context.
	 */
	public static void replace(Name varname, JCTree tree, Context context) {
		// A new replacer is created per call, using a tree maker taken from the passed context.
		ReturnReplacer replacer = new ReturnReplacer(varname, context);
		replacer.scan(tree);
	}

	@Override
	public void visitReturn(JCTree.JCReturn tree) {
		// Every return in the scanned tree gets the identifier, including a bare return that had
		// no expression. The old expression is dropped.
		tree.expr = M.Ident(name);
		// The scan continues on the new identifier, so the replaced expression is never visited.
		super.visitReturn(tree);
	}	
}
