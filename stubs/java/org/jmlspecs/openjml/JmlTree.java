/*
 * Builds javac trees whose compilation unit, class, method, variable and loop nodes are JML
 * subclasses, plus spec nodes for method and loop clauses. Maker registers itself as the context's
 * TreeMaker, so trees built through that context get these classes. Each node's accept sends an
 * IJmlVisitor to its visitJml method; any other visitor gets the javac visit of the node's base
 * kind, or visitTree for spec nodes. Spec nodes print their JML text through toString.
 */
package org.jmlspecs.openjml;

import com.sun.source.tree.TreeVisitor;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

/**
 * Stand-in for OpenJML's JmlTree: javac's declaration and loop nodes with their JML specs, the
 * JML spec nodes, and the Maker that builds them. A Jml node's accept calls its visitJml... on an
 * IJmlVisitor and the javac visit of its base kind otherwise; spec nodes print as JML.
 */
public class JmlTree {

	/**
	 * javac's TreeMaker that makes Jml nodes. It is the context's TreeMaker, so javac's parser
	 * (and anything else taking the context's TreeMaker) builds Jml classes, methods, variables
	 * and loops.
	 */
	public static class Maker extends TreeMaker {
		private final Names jmlNames;

		protected Maker(Context context) {
			super(context); // registers this as the context's TreeMaker
			jmlNames = Names.instance(context);
		}

		/** The context's Maker, made if the context has none yet. */
		public static Maker instance(Context context) {
			TreeMaker maker = context.get(treeMakerKey);
			return maker instanceof Maker ? (Maker) maker : new Maker(context);
		}

		public Maker at(int pos) {
			super.at(pos);
			return this;
		}

		public Name Name(String name) {
			return jmlNames.fromString(name);
		}

		public JCIdent Ident(String name) {
			return Ident(Name(name));
		}

		private <T extends JCTree> T here(T tree) {
			tree.pos = pos;
			return tree;
		}

		public JCCompilationUnit TopLevel(List<JCTree> defs) {
			return here(new JmlCompilationUnit(defs));
		}

		public JCClassDecl ClassDef(JCModifiers mods, Name name, List<JCTypeParameter> typarams, JCExpression extending,
				List<JCExpression> implementing, List<JCExpression> permitting, List<JCTree> defs) {
			return here(new JmlClassDecl(mods, name, typarams, extending, implementing, permitting, defs));
		}

		public JCMethodDecl MethodDef(JCModifiers mods, Name name, JCExpression restype, List<JCTypeParameter> typarams,
				JCVariableDecl recvparam, List<JCVariableDecl> params, List<JCExpression> thrown, JCBlock body,
				JCExpression defaultValue) {
			return here(new JmlMethodDecl(mods, name, restype, typarams, recvparam, params, thrown, body, defaultValue));
		}

		public JCVariableDecl VarDef(JCModifiers mods, Name name, JCExpression vartype, JCExpression init) {
			return VarDef(mods, name, vartype, init, false);
		}

		public JCVariableDecl VarDef(JCModifiers mods, Name name, JCExpression vartype, JCExpression init, boolean declaredUsingVar) {
			return here(new JmlVariableDecl(mods, name, vartype, init, declaredUsingVar));
		}

		public JCWhileLoop WhileLoop(JCExpression cond, JCStatement body) {
			return here(new JmlWhileLoop(cond, body));
		}

		public JCForLoop ForLoop(List<JCStatement> init, JCExpression cond, List<JCExpressionStatement> step, JCStatement body) {
			return here(new JmlForLoop(init, cond, step, body));
		}

		public JCDoWhileLoop DoLoop(JCStatement body, JCExpression cond) {
			return here(new JmlDoWhileLoop(body, cond));
		}

		/** The loop (its position too) with these specs; null specs means none. */
		public JmlWhileLoop JmlWhileLoop(JCWhileLoop loop, List<JmlStatementLoop> specs) {
			JmlWhileLoop tree = new JmlWhileLoop(loop.cond, loop.body);
			tree.pos = loop.pos;
			tree.loopSpecs = specs == null ? List.nil() : specs;
			return tree;
		}

		public JmlForLoop JmlForLoop(JCForLoop loop, List<JmlStatementLoop> specs) {
			JmlForLoop tree = new JmlForLoop(loop.init, loop.cond, loop.step, loop.body);
			tree.pos = loop.pos;
			tree.loopSpecs = specs == null ? List.nil() : specs;
			return tree;
		}

		public JmlDoWhileLoop JmlDoWhileLoop(JCDoWhileLoop loop, List<JmlStatementLoop> specs) {
			JmlDoWhileLoop tree = new JmlDoWhileLoop(loop.body, loop.cond);
			tree.pos = loop.pos;
			tree.loopSpecs = specs == null ? List.nil() : specs;
			return tree;
		}

		public JmlStatementLoop JmlStatementLoop(JmlToken token, JCExpression expression) {
			return here(new JmlStatementLoop(token, expression));
		}

		public JmlMethodSpecs JmlMethodSpecs(List<JmlSpecificationCase> cases) {
			return here(new JmlMethodSpecs(cases));
		}

		/**
		 * This stub drops the code and also arguments, while OpenJML's Maker keeps both on the
		 * spec case it builds.
		 */
		public JmlSpecificationCase JmlSpecificationCase(JCModifiers modifiers, boolean code, JmlToken behavior, JmlToken also,
				List<JmlMethodClause> clauses) {
			return here(new JmlSpecificationCase(modifiers, behavior, clauses));
		}

		public JmlMethodClauseExpr JmlMethodClauseExpr(JmlToken token, JCExpression expression) {
			return here(new JmlMethodClauseExpr(token, expression));
		}

		public JmlMethodClauseConditional JmlMethodClauseConditional(JmlToken token, JCExpression expression, JCExpression predicate) {
			return here(new JmlMethodClauseConditional(token, expression, predicate));
		}

		public JmlSingleton JmlSingleton(JmlToken token) {
			return here(new JmlSingleton(token));
		}
	}

	// ---- javac nodes with JML ----

	public static class JmlCompilationUnit extends JCCompilationUnit {
		JmlCompilationUnit(List<JCTree> defs) {
			super(defs);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlCompilationUnit(this); else super.accept(v);
		}
	}

	public static class JmlClassDecl extends JCClassDecl {
		JmlClassDecl(JCModifiers mods, Name name, List<JCTypeParameter> typarams, JCExpression extending,
				List<JCExpression> implementing, List<JCExpression> permitting, List<JCTree> defs) {
			super(mods, name, typarams, extending, implementing, permitting, defs, null);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlClassDecl(this); else super.accept(v);
		}
	}

	public static class JmlMethodDecl extends JCMethodDecl {
		/** The JML spec written before the method, null if none. */
		public JmlMethodSpecs cases;

		JmlMethodDecl(JCModifiers mods, Name name, JCExpression restype, List<JCTypeParameter> typarams,
				JCVariableDecl recvparam, List<JCVariableDecl> params, List<JCExpression> thrown, JCBlock body,
				JCExpression defaultValue) {
			super(mods, name, restype, typarams, recvparam, params, thrown, body, defaultValue, null);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlMethodDecl(this); else super.accept(v);
		}
	}

	public static class JmlVariableDecl extends JCVariableDecl {
		JmlVariableDecl(JCModifiers mods, Name name, JCExpression vartype, JCExpression init, boolean declaredUsingVar) {
			super(mods, name, vartype, init, null, declaredUsingVar);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlVariableDecl(this); else super.accept(v);
		}
	}

	public static class JmlWhileLoop extends JCWhileLoop {
		/** The JML loop specs written before the loop. */
		public List<JmlStatementLoop> loopSpecs = List.nil();

		JmlWhileLoop(JCExpression cond, JCStatement body) {
			super(cond, body);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlWhileLoop(this); else super.accept(v);
		}
	}

	public static class JmlForLoop extends JCForLoop {
		public List<JmlStatementLoop> loopSpecs = List.nil();

		JmlForLoop(List<JCStatement> init, JCExpression cond, List<JCExpressionStatement> step, JCStatement body) {
			super(init, cond, step, body);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlForLoop(this); else super.accept(v);
		}
	}

	public static class JmlDoWhileLoop extends JCDoWhileLoop {
		public List<JmlStatementLoop> loopSpecs = List.nil();

		JmlDoWhileLoop(JCStatement body, JCExpression cond) {
			super(body, cond);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlDoWhileLoop(this); else super.accept(v);
		}
	}

	// ---- JML spec nodes: no javac kind (javac visitors get visitTree) ----

	abstract static class JmlSpec extends JCTree {
		public Tag getTag() {
			return Tag.NO_TAG;
		}

		public Kind getKind() {
			return Kind.OTHER;
		}

		public <R, D> R accept(TreeVisitor<R, D> v, D d) {
			return v.visitOther(this, d);
		}
	}

	/** One loop clause; prints as {@code //@ decreases n - i;}. */
	public static class JmlStatementLoop extends JmlSpec {
		public JmlToken token;
		public JCExpression expression;

		JmlStatementLoop(JmlToken token, JCExpression expression) {
			this.token = token;
			this.expression = expression;
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlStatementLoop(this); else v.visitTree(this);
		}

		public String toString() {
			return "//@ " + token.word + " " + expression + ";";
		}
	}

	/** A method's spec; prints as the whole {@code /*@ ... @*}{@code /} block and a line break. */
	public static class JmlMethodSpecs extends JmlSpec {
		public List<JmlSpecificationCase> cases;

		JmlMethodSpecs(List<JmlSpecificationCase> cases) {
			this.cases = cases;
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlMethodSpecs(this); else v.visitTree(this);
		}

		public String toString() {
			return "/*@\n" + (cases == null ? "" : cases.toString("\n")) + "\n @*/\n";
		}
	}

	/** One spec case (token null: lightweight); prints its clauses a line each. */
	public static class JmlSpecificationCase extends JmlSpec {
		public JCModifiers modifiers;
		public JmlToken token;
		public List<JmlMethodClause> clauses;

		JmlSpecificationCase(JCModifiers modifiers, JmlToken token, List<JmlMethodClause> clauses) {
			this.modifiers = modifiers;
			this.token = token;
			this.clauses = clauses;
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlSpecificationCase(this); else v.visitTree(this);
		}

		public String toString() {
			return clauses == null ? "" : clauses.toString("\n");
		}
	}

	public abstract static class JmlMethodClause extends JmlSpec {
		public JmlToken token;
	}

	/** {@code ensures true;}, {@code assignable \everything;} */
	public static class JmlMethodClauseExpr extends JmlMethodClause {
		public JCExpression expression;

		JmlMethodClauseExpr(JmlToken token, JCExpression expression) {
			this.token = token;
			this.expression = expression;
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlMethodClauseExpr(this); else v.visitTree(this);
		}

		public String toString() {
			return token.word + " " + expression + ";";
		}
	}

	/** {@code measured_by expression if predicate;} (predicate may be null) */
	public static class JmlMethodClauseConditional extends JmlMethodClause {
		public JCExpression expression;
		public JCExpression predicate;

		JmlMethodClauseConditional(JmlToken token, JCExpression expression, JCExpression predicate) {
			this.token = token;
			this.expression = expression;
			this.predicate = predicate;
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlMethodClauseConditional(this); else v.visitTree(this);
		}

		public String toString() {
			return token.word + " " + expression + (predicate == null ? "" : " if " + predicate) + ";";
		}
	}

	/** A JML keyword used as an expression, e.g. {@code \everything}. */
	public static class JmlSingleton extends JCExpression {
		public JmlToken token;

		JmlSingleton(JmlToken token) {
			this.token = token;
		}

		public Tag getTag() {
			return Tag.NO_TAG;
		}

		public Kind getKind() {
			return Kind.OTHER;
		}

		public <R, D> R accept(TreeVisitor<R, D> v, D d) {
			return v.visitOther(this, d);
		}

		public void accept(Visitor v) {
			if (v instanceof IJmlVisitor) ((IJmlVisitor) v).visitJmlSingleton(this); else v.visitTree(this);
		}

		public String toString() {
			return token.word;
		}
	}
}
