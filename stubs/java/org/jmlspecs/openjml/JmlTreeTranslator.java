package org.jmlspecs.openjml;

import com.sun.tools.javac.tree.TreeTranslator;

import org.jmlspecs.openjml.JmlTree.*;

/**
 * Stand-in for OpenJML's JmlTreeTranslator: javac's TreeTranslator that also translates the method
 * specs (loop specs are left alone, as in JmlTreeScanner). A Jml node goes on to the javac visit
 * of its base kind.
 */
public class JmlTreeTranslator extends TreeTranslator implements IJmlVisitor {
	public void visitJmlCompilationUnit(JmlCompilationUnit tree) { visitTopLevel(tree); }
	public void visitJmlClassDecl(JmlClassDecl tree) { visitClassDef(tree); }
	public void visitJmlMethodDecl(JmlMethodDecl tree) { tree.cases = translate(tree.cases); visitMethodDef(tree); }
	public void visitJmlVariableDecl(JmlVariableDecl tree) { visitVarDef(tree); }
	public void visitJmlWhileLoop(JmlWhileLoop tree) { visitWhileLoop(tree); }
	public void visitJmlForLoop(JmlForLoop tree) { visitForLoop(tree); }
	public void visitJmlDoWhileLoop(JmlDoWhileLoop tree) { visitDoLoop(tree); }
	public void visitJmlStatementLoop(JmlStatementLoop tree) { tree.expression = translate(tree.expression); result = tree; }
	public void visitJmlMethodSpecs(JmlMethodSpecs tree) { tree.cases = translate(tree.cases); result = tree; }
	public void visitJmlSpecificationCase(JmlSpecificationCase tree) {
		tree.modifiers = translate(tree.modifiers);
		tree.clauses = translate(tree.clauses);
		result = tree;
	}
	public void visitJmlMethodClauseExpr(JmlMethodClauseExpr tree) { tree.expression = translate(tree.expression); result = tree; }
	public void visitJmlMethodClauseConditional(JmlMethodClauseConditional tree) {
		tree.expression = translate(tree.expression);
		tree.predicate = translate(tree.predicate);
		result = tree;
	}
	public void visitJmlSingleton(JmlSingleton tree) { result = tree; }
}
