/*
 * Searches a JML tree for a measured_by clause and returns the first one met in scan order, or
 * null if there is none.
 */
package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import org.jmlspecs.openjml.JmlToken;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

public class MeasureByScanner extends JmlTreeScanner{
	private JmlTree.JmlMethodClauseConditional measuredByClause;
	private MeasureByScanner(){}
	
	public static JmlTree.JmlMethodClauseConditional findMeasuredBy(JCTree tree){
		MeasureByScanner scanner = new MeasureByScanner();
		scanner.scan(tree);
		return scanner.measuredByClause;
	}
	
	@Override
	public void visitJmlMethodClauseConditional(JmlTree.JmlMethodClauseConditional tree){
		// Later matches are ignored, but the scan still descends into this clause's children.
		if(tree.token.equals(JmlToken.MEASURED_BY) && measuredByClause == null){
			measuredByClause = tree;
		}
		
		super.visitJmlMethodClauseConditional(tree);
	}
}
