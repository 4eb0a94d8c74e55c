package org.jmlspecs.openjml;

import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.ParserFactory;
import com.sun.tools.javac.parser.Tokens.TokenKind;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.*;
import com.sun.tools.javac.tree.Pretty;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.DiagnosticListener;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.jmlspecs.openjml.JmlTree.*;

/**
 * Stand-in for OpenJML's API: parses Java with JML comments and prints it back. The Java part is
 * the JDK's javac parser building through JmlTree.Maker (the context's TreeMaker). JML comments
 * ({@code /*@ ... @*}{@code /}, {@code /*@ ... *}{@code /}, {@code //@ ...}) right before a method
 * become its cases (one lightweight case), right before a loop its loopSpecs. A clause is
 * {@code word expression ;}; {@code measured_by} may add {@code if predicate}.
 * Each API has its own javac Context; errors go to the diagnostics writer.
 */
public class API {
	private static final Pattern IF = Pattern.compile("\\bif\\b");
	private static final char BACKSLASH = '\u01C2';

	private final Context context = new Context();
	private final JmlTree.Maker maker;
	/** The text being parsed, and the JML comments in it: end offset -> start offset. */
	private String source;
	private Map<Integer, Integer> jmlComments;

	public API() {
		this(new PrintWriter(System.err, true), null);
	}

	public API(PrintWriter diagnostics, DiagnosticListener<? super JavaFileObject> ignoredOrNull) {
		context.put(Log.errKey, diagnostics);
		JavacFileManager.preRegister(context); // javac's symbol table (made by TreeMaker) needs one
		maker = JmlTree.Maker.instance(context); // before the parser takes the context's TreeMaker
	}

	public Context context() {
		return context;
	}

	public JmlCompilationUnit parseString(String name, String text) {
		JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return text;
			}
		};
		Log.instance(context).useSource(file);
		source = text;
		jmlComments = findJmlComments(text);
		JmlCompilationUnit unit = (JmlCompilationUnit) ParserFactory.instance(context).newParser(text, false, false, true).parseCompilationUnit();
		unit.sourcefile = file;
		new JmlTreeScanner() {
			public void visitJmlMethodDecl(JmlMethodDecl tree) {
				List<JCTree> clauses = specsBefore(TreeInfo.getStartPos(tree), false);
				if (clauses.nonEmpty()) {
					List<JmlMethodClause> list = List.convert(JmlMethodClause.class, clauses);
					JmlSpecificationCase c = maker.JmlSpecificationCase(maker.Modifiers(0), false, null, null, list);
					tree.cases = maker.at(clauses.head.pos).JmlMethodSpecs(List.of(c));
				}
				super.visitJmlMethodDecl(tree);
			}

			public void visitJmlWhileLoop(JmlWhileLoop tree) {
				tree.loopSpecs = List.convert(JmlStatementLoop.class, specsBefore(tree.pos, true));
				super.visitJmlWhileLoop(tree);
			}

			public void visitJmlForLoop(JmlForLoop tree) {
				tree.loopSpecs = List.convert(JmlStatementLoop.class, specsBefore(tree.pos, true));
				super.visitJmlForLoop(tree);
			}

			public void visitJmlDoWhileLoop(JmlDoWhileLoop tree) {
				tree.loopSpecs = List.convert(JmlStatementLoop.class, specsBefore(tree.pos, true));
				super.visitJmlDoWhileLoop(tree);
			}
		}.scan(unit);
		return unit;
	}

	/** Java source of the tree; with specs, the JML of methods and loops is written as comments. */
	public String prettyPrint(JCTree tree, boolean withSpecs) throws IOException {
		StringWriter out = new StringWriter();
		(withSpecs ? new SpecPrinter(out) : new Pretty(out, true)).printExpr(tree);
		return out.toString();
	}

	/** Offsets of the JML comments (string and char literals skipped). */
	private static Map<Integer, Integer> findJmlComments(String s) {
		Map<Integer, Integer> comments = new HashMap<Integer, Integer>();
		int n = s.length();
		for (int i = 0; i < n; ) {
			char c = s.charAt(i);
			if (s.startsWith("\"\"\"", i)) {
				int e = s.indexOf("\"\"\"", i + 3);
				i = e < 0 ? n : e + 3;
			} else if (c == '"' || c == '\'') {
				for (i++; i < n && s.charAt(i) != c && s.charAt(i) != '\n'; i++)
					if (s.charAt(i) == '\\') i++;
				i++;
			} else if (s.startsWith("//", i) || s.startsWith("/*", i)) {
				int e = s.startsWith("//", i) ? s.indexOf('\n', i) : s.indexOf("*/", i + 2) + 2;
				if (e < 2) e = n;
				if (s.startsWith("@", i + 2)) comments.put(e, i);
				i = e;
			} else {
				i++;
			}
		}
		return comments;
	}

	/** The clauses of the JML comments that directly precede offset start, in text order. */
	private List<JCTree> specsBefore(int start, boolean loop) {
		List<int[]> group = List.nil();
		for (int k = start; ; ) {
			while (k > 0 && Character.isWhitespace(source.charAt(k - 1))) k--;
			Integer begin = jmlComments.get(k);
			if (begin == null) break;
			group = group.prepend(new int[] { begin, source.startsWith("/*", begin) ? k - 2 : k });
			k = begin;
		}
		ListBuffer<JCTree> clauses = new ListBuffer<JCTree>();
		for (int[] comment : group) {
			char[] body = source.substring(comment[0] + 3, Math.max(comment[0] + 3, comment[1])).toCharArray();
			// '@'s that start a line or end the comment are JML decoration: blank them, keeping offsets
			boolean lineStart = true;
			for (int i = 0; i < body.length; i++) {
				if (body[i] == '\n') lineStart = true;
				else if (lineStart && body[i] == '@') body[i] = ' ';
				else if (!Character.isWhitespace(body[i])) lineStart = false;
			}
			for (int i = body.length - 1; i >= 0 && (body[i] == '@' || Character.isWhitespace(body[i])); i--)
				if (body[i] == '@') body[i] = ' ';
			readClauses(new String(body), comment[0] + 3, loop, clauses);
		}
		return clauses.toList();
	}

	/** Reads {@code word expression ;} clauses from a comment body starting at offset base. */
	private void readClauses(String b, int base, boolean loop, ListBuffer<JCTree> out) {
		for (int i = 0; i < b.length(); ) {
			if (Character.isWhitespace(b.charAt(i))) {
				i++;
				continue;
			}
			int w = i;
			while (i < b.length() && (Character.isLetter(b.charAt(i)) || b.charAt(i) == '_')) i++;
			String word = b.substring(w, i);
			int semi = b.indexOf(';', i);
			if (semi < 0) semi = b.length();
			JmlToken token = null;
			for (JmlToken t : JmlToken.values())
				if (t.word.equals(word)) token = t;
			if (token == null || token == JmlToken.BSEVERYTHING)
				Log.instance(context).rawError(base + w, "error: unknown JML clause: " + b.substring(w, semi).trim());
			else
				out.append(clause(token, base + w, base + i, b.substring(i, semi), loop));
			i = semi + 1;
		}
	}

	private JCTree clause(JmlToken token, int pos, int exprPos, String text, boolean loop) {
		JCExpression predicate = null;
		Matcher m = IF.matcher(text);
		if (token == JmlToken.MEASURED_BY && m.find()) {
			predicate = expression(exprPos + m.end(), text.substring(m.end()));
			text = text.substring(0, m.start());
		}
		JCExpression expr;
		if (token != JmlToken.ASSIGNABLE) {
			expr = expression(exprPos, text);
		} else if (text.trim().equals(JmlToken.BSEVERYTHING.word)) {
			expr = maker.at(exprPos).JmlSingleton(JmlToken.BSEVERYTHING);
		} else {
			// a store-ref (x, a[*], this.f) is kept as a name
			expr = maker.at(exprPos + text.indexOf(text.trim())).Ident(text.trim());
		}
		maker.at(pos);
		if (loop) return maker.JmlStatementLoop(token, expr);
		if (token == JmlToken.MEASURED_BY) return maker.JmlMethodClauseConditional(token, expr, predicate);
		return maker.JmlMethodClauseExpr(token, expr);
	}

	/**
	 * javac parses the expression at its own offset (the text before it blanked, lines kept).
	 * JML's backslash words (\result, \old) are read as names: '\' goes in as a letter.
	 */
	private JCExpression expression(int pos, String text) {
		String padded = source.substring(0, pos).replaceAll("[^\n]", " ") + text.replace('\\', BACKSLASH);
		JavacParser parser = ParserFactory.instance(context).newParser(padded, false, false, false);
		JCExpression expr = parser.parseExpression();
		if (parser.token().kind != TokenKind.EOF)
			Log.instance(context).rawError(parser.token().pos, "error: JML clause: ';' expected");
		new TreeScanner() {
			public void visitIdent(JCIdent tree) {
				tree.name = maker.Name(tree.name.toString().replace(BACKSLASH, '\\'));
			}
		}.scan(expr);
		return expr;
	}

	/** javac's Pretty that writes the specs of methods and loops before them, at their indentation. */
	private static class SpecPrinter extends Pretty {
		private final StringWriter out;

		SpecPrinter(StringWriter out) {
			super(out, true);
			this.out = out;
		}

		private void spec(String text) {
			StringBuffer b = out.getBuffer();
			int lineStart = b.lastIndexOf("\n") + 1, k = lineStart;
			while (k < b.length() && b.charAt(k) == ' ') k++;
			try {
				print(text.replace("\n", "\n" + b.substring(lineStart, k)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private void loopSpecs(List<JmlStatementLoop> specs) {
			for (JmlStatementLoop s : specs)
				spec(s + "\n");
		}

		/** Pretty calls this right before a declaration's modifiers. */
		public void printDocComment(JCTree tree) throws IOException {
			if (tree instanceof JmlMethodDecl && ((JmlMethodDecl) tree).cases != null)
				spec(((JmlMethodDecl) tree).cases.toString());
			super.printDocComment(tree);
		}

		public void visitWhileLoop(JCWhileLoop tree) {
			if (tree instanceof JmlWhileLoop) loopSpecs(((JmlWhileLoop) tree).loopSpecs);
			super.visitWhileLoop(tree);
		}

		public void visitForLoop(JCForLoop tree) {
			if (tree instanceof JmlForLoop) loopSpecs(((JmlForLoop) tree).loopSpecs);
			super.visitForLoop(tree);
		}

		public void visitDoLoop(JCDoWhileLoop tree) {
			if (tree instanceof JmlDoWhileLoop) loopSpecs(((JmlDoWhileLoop) tree).loopSpecs);
			super.visitDoLoop(tree);
		}
	}
}
