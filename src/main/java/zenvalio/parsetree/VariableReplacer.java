/*
 * Rewrites a syntax tree in place, swapping each field access or array access that VarInfo knows
 * by its printed text for an identifier named by its placeholder. Each overridden visit method
 * replaces its own direct operands and then lets the base scanner descend. A deeper operand is
 * therefore replaced when its own parent assignment, unary, binary, declaration or let expression
 * is visited. A matching access passed straight in as a method argument stays unchanged.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import zenvalio.VarInfo;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * This class replaces variables in the method by their placeholders.
 *
 */
public class VariableReplacer extends JmlTreeScanner implements
		IJmlVisitor {

	/**
	 * Lookup table of full names and placeholders; findFullName gives a negative index when a name
	 * is absent.
	 */
	private VarInfo variables;
	/**
	 * Compiler context that supplies the tree maker and the name table for each new identifier.
	 */
	private Context context;
	
	private VariableReplacer(VarInfo variables, Context context) {
		this.variables = variables;
		this.context = context;
	}
	
	/**
	 * Replace variables in the tree according to the table given by variables
	 * @param tree	The tree in which variables should be replaced
	 * @param variables	The table used for replacement
	 */
	public static void replaceVariables(JCTree tree, VarInfo variables, Context context) {
		VariableReplacer replacer = new VariableReplacer(variables, context);
		replacer.scan(tree);
	}
	
	@Override
	public void visitVarDef(JCTree.JCVariableDecl tree) {
		// A declaration without an initializer has init null; replace returns null unchanged,
		// because null is neither access kind.
		tree.init = (JCTree.JCExpression) replace(tree.init);
		super.visitVarDef(tree);
	}
	
	@Override
	public void visitAssign(JCTree.JCAssign tree) {
		tree.lhs = (JCTree.JCExpression) replace(tree.lhs);
		tree.rhs = (JCTree.JCExpression) replace(tree.rhs);
		super.visitAssign(tree);
	}
	
	@Override
	public void visitAssignop(JCTree.JCAssignOp tree) {
		tree.lhs = (JCTree.JCExpression) replace(tree.lhs);
		tree.rhs = (JCTree.JCExpression) replace(tree.rhs);
		super.visitAssignop(tree);
	}

	@Override
	public void visitUnary(JCTree.JCUnary tree) {
		tree.arg = (JCTree.JCExpression) replace(tree.arg);
		super.visitUnary(tree);
	}

	@Override
	public void visitBinary(JCTree.JCBinary tree) {
		tree.lhs = (JCTree.JCExpression) replace(tree.lhs);
		tree.rhs = (JCTree.JCExpression) replace(tree.rhs);
		super.visitBinary(tree);
	}
	
	@Override
	public void visitLetExpr(JCTree.LetExpr tree) {
		scan(tree.defs);
		scan(tree.expr);
		tree.expr = (JCTree.JCExpression) replace(tree.expr);
		super.visitLetExpr(tree);
	}

	/**
	 * Identifiers, literals and any other node come back as they are, so the caller's assignment
	 * leaves that operand untouched.
	 */
	private JCTree replace(JCTree tree) {
		if(tree instanceof JCTree.JCFieldAccess) {
			return replaceFieldAccess((JCTree.JCFieldAccess) tree);
		} else if(tree instanceof JCTree.JCArrayAccess) {
			return replaceArrayAccess((JCTree.JCArrayAccess) tree);
		} else {
			return tree;
		}
	}

	private JCTree.JCExpression replaceFieldAccess(JCTree.JCFieldAccess field) {
			// Matches on printed source text: for p.x the table must hold exactly "p.x". The
			// placeholder becomes a new identifier that replaces the whole access subtree.
			int index = variables.findFullName(field.toString());
			if (index >= 0) {
				TreeMaker make = TreeMaker.instance(context);
				Names makeName = Names.instance(context);
				return make.Ident(makeName.fromString(variables.getPlaceHolder(index)));
			} else {
				return field;
			}
	}
	
	private JCTree.JCExpression replaceArrayAccess(JCTree.JCArrayAccess aa) {
		int index = variables.findFullName(aa.toString());
		if (index >= 0) {
			TreeMaker make = TreeMaker.instance(context);
			Names makeName = Names.instance(context);
			return make.Ident(makeName.fromString(variables.getPlaceHolder(index)));
		} else {
			return aa;
		}
	}
}
