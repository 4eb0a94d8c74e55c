/*
 * Declares one visit method per JML node kind; JML nodes call these on visitors implementing it.
 */
package org.jmlspecs.openjml;

import org.jmlspecs.openjml.JmlTree.*;

/** Stand-in for OpenJML's IJmlVisitor: a JCTree visitor that also gets the JML node kinds. */
public interface IJmlVisitor {
	void visitJmlCompilationUnit(JmlCompilationUnit tree);
	void visitJmlClassDecl(JmlClassDecl tree);
	void visitJmlMethodDecl(JmlMethodDecl tree);
	void visitJmlVariableDecl(JmlVariableDecl tree);
	void visitJmlWhileLoop(JmlWhileLoop tree);
	void visitJmlForLoop(JmlForLoop tree);
	void visitJmlDoWhileLoop(JmlDoWhileLoop tree);
	void visitJmlStatementLoop(JmlStatementLoop tree);
	void visitJmlMethodSpecs(JmlMethodSpecs tree);
	void visitJmlSpecificationCase(JmlSpecificationCase tree);
	void visitJmlMethodClauseExpr(JmlMethodClauseExpr tree);
	void visitJmlMethodClauseConditional(JmlMethodClauseConditional tree);
	void visitJmlSingleton(JmlSingleton tree);
}
