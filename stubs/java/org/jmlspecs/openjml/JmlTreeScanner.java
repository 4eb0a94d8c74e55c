package org.jmlspecs.openjml;

import com.sun.tools.javac.tree.TreeScanner;

import org.jmlspecs.openjml.JmlTree.*;

/**
 * Stand-in for OpenJML's JmlTreeScanner: javac's TreeScanner that also walks the method specs.
 * A Jml node goes on to the javac visit of its base kind, so overriding either one works.
 * Loop specs are not walked: they hold JML store-refs such as {@code a[*]} as plain names.
 */
public class JmlTreeScanner extends TreeScanner implements IJmlVisitor {
	public void visitJmlCompilationUnit(JmlCompilationUnit tree) { visitTopLevel(tree); }
	public void visitJmlClassDecl(JmlClassDecl tree) { visitClassDef(tree); }
	public void visitJmlMethodDecl(JmlMethodDecl tree) { scan(tree.cases); visitMethodDef(tree); }
	public void visitJmlVariableDecl(JmlVariableDecl tree) { visitVarDef(tree); }
	public void visitJmlWhileLoop(JmlWhileLoop tree) { visitWhileLoop(tree); }
	public void visitJmlForLoop(JmlForLoop tree) { visitForLoop(tree); }
	public void visitJmlDoWhileLoop(JmlDoWhileLoop tree) { visitDoLoop(tree); }
	public void visitJmlStatementLoop(JmlStatementLoop tree) { scan(tree.expression); }
	public void visitJmlMethodSpecs(JmlMethodSpecs tree) { scan(tree.cases); }
	public void visitJmlSpecificationCase(JmlSpecificationCase tree) { scan(tree.modifiers); scan(tree.clauses); }
	public void visitJmlMethodClauseExpr(JmlMethodClauseExpr tree) { scan(tree.expression); }
	public void visitJmlMethodClauseConditional(JmlMethodClauseConditional tree) { scan(tree.expression); scan(tree.predicate); }
	public void visitJmlSingleton(JmlSingleton tree) { }
}
