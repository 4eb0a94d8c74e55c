package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.util.Context;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.API;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTree.JmlClassDecl;
import org.jmlspecs.openjml.JmlTree.JmlCompilationUnit;
import org.jmlspecs.openjml.JmlTree.JmlForLoop;
import org.jmlspecs.openjml.JmlTree.JmlMethodDecl;
import org.jmlspecs.openjml.JmlTree.JmlSpecificationCase;
import org.jmlspecs.openjml.JmlTree.JmlStatementLoop;

/** This class serves as a wrapper for the {@link org.jmlspecs.openjml.API} class which is
 *  responsible for the parsing of Java AST.  
 */
public class ParseTreeWrapper {
	/** Variable for saving a reference to the API. */
	private API api;
	/** Copy of the input source. */
	private String source = null;
	/** Any diagnostic output from open jml. */
	private StringWriter diagnostic;
	/** API representation of the parsed source. */
	private JmlCompilationUnit parsetree = null;
	/** List of all classes in the source. */
	private List<JmlClassDecl> classes = new ArrayList<JmlClassDecl>();
	/** List of all methods of each class. */
	private List<List<JmlMethodDecl>> methods = new ArrayList<List<JmlMethodDecl>>();
	/** List of all loops for which a loop bound is searched. (Not necessarily all loops in the source.) */
	private List<List<List<JCStatement>>> loops = new ArrayList<List<List<JCStatement>>>();

	
	/** Construct new ParseTreeWrapper. */
	public ParseTreeWrapper(StringWriter diagnostic) throws IOException {
		//create API
		this.diagnostic = diagnostic;
		this.api = new API(new PrintWriter(diagnostic), null);
	}	

	/** Parse source and create abstract parse tree. 
	 * 	@param code Source code to analyze. 
	 * 	@throws Exception When an inconsistent source is passed. */
	public void parseSource(String code) throws Exception {
		//Parse input
		source = code;
		// The source is stored before parsing so that freshcopy can reparse the exact original
		// text later.
		parsetree = api.parseString("input", source);
		
		//Scan classes, methods and loops to analyze
		classes.clear();
		methods.clear();
		loops.clear();
		
		// Invariant kept below: methods.get(i) belongs to classes.get(i), and loops.get(i).get(j)
		// belongs to methods.get(i).get(j). All index-based getters rely on this.
		classes = ClassScanner.getClasses(parsetree);
		for (int i = 0; i < classes.size(); i++) {
			methods.add(i, MethodScanner.getMethods(classes.get(i)));
			loops.add(i, new ArrayList<List<JCStatement>>());
			for (int j = 0; j < methods.get(i).size(); j++) {
				loops.get(i).add(j, LoopScanner.getLoops(methods.get(i).get(j)));
			}
			assert methods.get(i).size() == loops.get(i).size();
		}
		assert classes.size() == methods.size();
	}
	
	/** (Re)Parses the old source and returns a new ParseTreeWrapper with the new ParseTree */
	public ParseTreeWrapper freshcopy() throws Exception {
		// Reparses the stored original text, so any changes made to this tree are not carried
		// over. The new wrapper writes to the same diagnostic writer.
		ParseTreeWrapper ret = new ParseTreeWrapper(diagnostic);
		ret.parseSource(source);
		return ret;
	}
	
	/** Returns a copy of the current state as new ParseTreeWrapper. */
	public ParseTreeWrapper copy() throws Exception {
		ParseTreeWrapper ret = new ParseTreeWrapper(diagnostic);
		// Pretty-prints the current tree and parses that text, so changes made to the tree are
		// kept. Source positions in the copy refer to the printed text, not the original.
		ret.parseSource(prettyPrint());
		return ret;
	}
	
	/** Get the parsed source. */
	public JmlCompilationUnit getInputTree() {
		return parsetree;
	}
	
	/** Get the source. */
	public String getSource() {
		return source;
	}
	
	/** Get all classes. */
	public List<JmlClassDecl> getClasses() {
		return classes;
	}
	
	/** Get the number of classes. */
	public int getNumClasses() {
		return classes.size();
	}
	
	/** Get the selected class. */
	public JmlClassDecl getClass(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class selected");
		return classes.get(classIndex);
	}
	
	/** Get the names of all classes. */
	public List<String> getClassNames() {
		List<String> classNames = new ArrayList<String>();
		for (int i = 0; i < classes.size(); i++)
			classNames.add(i, classes.get(i).name.toString());
		return classNames;
	}
	
	/** Get the name of the selected class. */
	public String getClassName(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class selected");
		return classes.get(classIndex).name.toString();
	}
	
	/** Get all methods of the selected class. */
	public List<JmlMethodDecl> getMethods(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class selected");
		return methods.get(classIndex);
	}
	
	/** Get the number of methods in the selected class. */
	public int getNumMethods(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class selected");
		return methods.get(classIndex).size();
	}
	
	/** Get the selected method. */
	public JmlMethodDecl getMethod(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class or method selected");
		return methods.get(classIndex).get(methIndex);
	}
	
	/** Get all method names of the selected class. */
	public List<String> getMethodNames(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class selected");
		List<String> methodNames = new ArrayList<String>();
		for (int i = 0; i < methods.get(classIndex).size(); i++)
			methodNames.add(i, methods.get(classIndex).get(i).name.toString());
		return methodNames;
	}
	
	/** Get the name of the selected method. */
	public String getMethodName(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class or method selected");
		return methods.get(classIndex).get(methIndex).name.toString();
	}
	
	/** Get all loops of the selected method. */
	public List<JCStatement> getLoops(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class or method selected");
		return loops.get(classIndex).get(methIndex);
	}
	
	/** Get the number of loops of the selected method. */
	public int getNumLoops(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class or method selected");
		return loops.get(classIndex).get(methIndex).size();
	}
	
	/** Get the selected loop. */
	public JCStatement getLoop(int classIndex, int methIndex, int loopIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size()
				|| loopIndex < 0 || loopIndex >= loops.get(classIndex).get(methIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		return loops.get(classIndex).get(methIndex).get(loopIndex);
	}
	
	/** Get all loop strings of the selected method. */
	public List<String> getLoopStrings(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
		throw new ParseTreeIndexOutOfBoundsException("Illegal class or method selected");
		List<String> loopStrings = new ArrayList<String>();
		for (int i = 0; i < loops.get(classIndex).get(methIndex).size(); i++)
			loopStrings.add(i, loops.get(classIndex).get(methIndex).get(i).toString());
		return loopStrings;
	}
	
	/** Get string representation of a selected loop. */
	public String getLoopString(int classIndex, int methIndex, int loopIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size()
				|| loopIndex < 0 || loopIndex >= loops.get(classIndex).get(methIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		return loops.get(classIndex).get(methIndex).get(loopIndex).toString();
	}
	
	/** Get the start position of the selected class within the source string. */
	public int getClassPosition(int classIndex) {
		if (classIndex < 0 || classIndex >= classes.size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		return classes.get(classIndex).pos;
	}
	
	/** Get the start position of the selected method within the source string. */
	public int getMethodPosition(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		// A negative modifiers position means none was recorded, so the method's start position is
		// used instead.
		int pos = methods.get(classIndex).get(methIndex).getModifiers().pos;
		if (pos < 0) 
			pos = methods.get(classIndex).get(methIndex).getStartPosition();
		return pos;
	}
	
	/** Get the start position of the selected loop within the source string. */
	public int getLoopPosition(int classIndex, int methIndex, int loopIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size()
				|| loopIndex < 0 || loopIndex >= loops.get(classIndex).get(methIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		return loops.get(classIndex).get(methIndex).get(loopIndex).pos;
	}
	
	/** Get whether the selected method has annotations or not. */
	public boolean isAnnotated(int classIndex, int methIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		JmlMethodDecl meth = getMethod(classIndex, methIndex);
		// A method counts as annotated only when it has at least one specification case. Null
		// cases, or a null or empty list, mean unannotated.
		if (meth.cases != null && meth.cases.cases != null && !meth.cases.cases.isEmpty())
			return true;
		return false;
	}
	
	/** Get whether the selected loop has annotations or not. */
	public boolean isAnnotated(int classIndex, int methIndex, int loopIndex) {
		if (classIndex < 0 || classIndex >= classes.size()
				|| methIndex < 0 || methIndex >= methods.get(classIndex).size()
				|| loopIndex < 0 || loopIndex >= loops.get(classIndex).get(methIndex).size())
			throw new ParseTreeIndexOutOfBoundsException("Illegal class, method or loop selected");
		// getLoopSpecs returns null for statements that are not loops, and this is treated as
		// unannotated.
		List<JmlStatementLoop> specs = getLoopSpecs(getLoop(classIndex, methIndex, loopIndex));
		if (specs != null && !specs.isEmpty())
			return true;
		return false;
	}
	
	/** Replace the annotation of the selected method with the passed specification cases. 
	 * @param code The source in which to replace. */ 
	public String replaceAnnotation(String code, int classIndex, int methIndex, com.sun.tools.javac.util.List<JmlSpecificationCase> annotation) {
		String adapted = code;
		int pos = getMethodPosition(classIndex, methIndex);
		if (isAnnotated(classIndex, methIndex)) {
			//Replace annotation
			int annpos = methods.get(classIndex).get(methIndex).cases.cases.get(0).modifiers.pos;
			if (annpos < 0) 
				annpos = methods.get(classIndex).get(methIndex).cases.pos;
			if (adapted.substring(0, annpos).trim().endsWith("//@")) 
				annpos = adapted.substring(0, annpos).lastIndexOf("//@");
			else if (adapted.substring(0, annpos).trim().endsWith("/*@")) 
				annpos = adapted.substring(0, annpos).lastIndexOf("/*@"); 
			// Drops all text from the old annotation start up to the method start. The new
			// annotation then replaces the old one instead of being added next to it.
			adapted = adapted.substring(0, annpos) + adapted.substring(pos);
			pos = annpos;
		}
		// The indent is the text between the last newline and pos. For a line "    int f()" with
		// pos at 'i', that is four spaces. On the first line, lastIndexOf gives -1, so the indent
		// starts at 0.
		String indent = adapted.substring(adapted.substring(0, pos).lastIndexOf('\n') + 1, pos);
		String ann = "/*@\n" + indent + annotation.toString().replace("\n", "\n" + indent) + "\n" + indent + " */\n" + indent;
		adapted = adapted.substring(0, pos) + ann + adapted.substring(pos);
		return adapted;
	}
	
	/** Replace the annotation of the selected loop with the passed loop specs. */ 
	public String replaceAnnotation(String code, int classIndex, int methIndex, int loopIndex, com.sun.tools.javac.util.List<JmlStatementLoop> annotation) {
		String adapted = code;
		// This position comes from the parsed tree, so code must be the text this wrapper was
		// parsed from. Otherwise the offsets do not match.
		int pos = getLoopPosition(classIndex, methIndex, loopIndex);
		if (isAnnotated(classIndex, methIndex, loopIndex)) {
			//Replace annotation
			int annpos = getLoopSpecs(getLoop(classIndex, methIndex, loopIndex)).head.getStartPosition();
			if (adapted.substring(0, annpos).trim().endsWith("//@")) 
				annpos = adapted.substring(0, annpos).lastIndexOf("//@");
			else if (adapted.substring(0, annpos).trim().endsWith("/*@")) 
				annpos = adapted.substring(0, annpos).lastIndexOf("/*@");
			adapted = adapted.substring(0, annpos) + adapted.substring(pos);
			// The new annotation is inserted where the old one began.
			pos = annpos;
		}
		String indent = adapted.substring(adapted.substring(0, pos).lastIndexOf('\n') + 1, pos);
		// each spec goes on its own line with the loop's indentation
		String ann = annotation.toString(",,,,,").replace(",,,,,", "\n" + indent) + "\n" + indent ;
		adapted = adapted.substring(0, pos) + ann + adapted.substring(pos);
		return adapted;
	}
	
	/** Replace method and loop annotations with the passed ones. 
	 * @param code The source in which to replace. */ 
	public String replaceAnnotations(String code, int classIndex, int methIndex, int loopIndex, com.sun.tools.javac.util.List<JmlSpecificationCase> methAnn, com.sun.tools.javac.util.List<JmlStatementLoop> loopAnn) {
		// The loop is replaced first because it lies after the method header in the text. Editing
		// it leaves the earlier method offsets valid. Doing the method first would shift the
		// loop's offsets.
		String newcode = replaceAnnotation(code, classIndex, methIndex, loopIndex, loopAnn);
		return replaceAnnotation(newcode, classIndex, methIndex, methAnn);
	}
	

	/** Get the Open JML context. */
	public Context context() {
		return api.context();
	}
	
	/** Transform the parse tree into source again using pretty printing. */
	public String prettyPrint() throws Exception {
		return api.prettyPrint(parsetree,true);
	}
	
	/** Get the loop condition of the passed loop. (Attribute "cond") */
	public static JCExpression getLoopCondition(JCStatement loop) {
		// Returns null for any statement that is not a while, for or do-while loop.
		if (loop instanceof JmlTree.JmlWhileLoop)
			return ((JmlTree.JmlWhileLoop)loop).cond;
		if (loop instanceof JmlTree.JmlForLoop)
			return ((JmlTree.JmlForLoop)loop).cond;
		if (loop instanceof JmlTree.JmlDoWhileLoop)
			return ((JmlTree.JmlDoWhileLoop)loop).cond;
		return null;
	}
	
	/** Set the loop condition of the passed loop. (Attribute "cond") */
	public static boolean setLoopCondition(JCStatement loop, JCExpression condition) {
		// Returns false and leaves the statement unchanged if it is not a JML loop.
		if (loop instanceof JmlTree.JmlWhileLoop)
			((JmlTree.JmlWhileLoop)loop).cond = condition;
		else if (loop instanceof JmlTree.JmlForLoop)
			((JmlTree.JmlForLoop)loop).cond = condition;
		else if (loop instanceof JmlTree.JmlDoWhileLoop)
			((JmlTree.JmlDoWhileLoop)loop).cond = condition;
		else
			return false;
		return true;
	}
	
	/** Get the loop body of the passed loop. (Attribute "body") */
	public static JCStatement getLoopBody(JCStatement loop) {
		// Tests the javac loop types, so any subclass of them matches here.
		if (loop instanceof com.sun.tools.javac.tree.JCTree.JCWhileLoop)
			return ((com.sun.tools.javac.tree.JCTree.JCWhileLoop)loop).body;
		if (loop instanceof com.sun.tools.javac.tree.JCTree.JCForLoop)
			return ((com.sun.tools.javac.tree.JCTree.JCForLoop)loop).body;
		if (loop instanceof com.sun.tools.javac.tree.JCTree.JCDoWhileLoop)
			return ((com.sun.tools.javac.tree.JCTree.JCDoWhileLoop)loop).body;
		return null;
	}
	
	/** Set the loop body of the passed loop. (Attribute "body") */
	public static boolean setLoopBody(JCStatement loop, JCStatement body) {
		if (loop instanceof JmlTree.JmlWhileLoop)
			((JmlTree.JmlWhileLoop)loop).body = body;
		else if (loop instanceof JmlTree.JmlForLoop)
			((JmlTree.JmlForLoop)loop).body = body;
		else if (loop instanceof JmlTree.JmlDoWhileLoop)
			((JmlTree.JmlDoWhileLoop)loop).body = body;
		else
			return false;
		return true;
	}
	
	/** Get the JML loop specs of the passed loop. */
	public static com.sun.tools.javac.util.List<JmlStatementLoop> getLoopSpecs(JCStatement loop) {
		if (loop instanceof JmlTree.JmlWhileLoop)
			return ((JmlTree.JmlWhileLoop)loop).loopSpecs;
		if (loop instanceof com.sun.tools.javac.tree.JCTree.JCForLoop)
			return ((JmlTree.JmlForLoop)loop).loopSpecs;
		if (loop instanceof com.sun.tools.javac.tree.JCTree.JCDoWhileLoop)
			return ((JmlTree.JmlDoWhileLoop)loop).loopSpecs;
		return null;
	}
	
	/** Set the JML loop specs of the passed loop. */
	public static boolean setLoopSpecs(JCStatement loop, com.sun.tools.javac.util.List<JmlStatementLoop> specs) {
		if (loop instanceof JmlTree.JmlWhileLoop)
			((JmlTree.JmlWhileLoop)loop).loopSpecs = specs;
		else if (loop instanceof JmlTree.JmlForLoop)
			((JmlTree.JmlForLoop)loop).loopSpecs = specs;
		else if (loop instanceof JmlTree.JmlDoWhileLoop)
			((JmlTree.JmlDoWhileLoop)loop).loopSpecs = specs;
		else
			return false;
		return true;
	}
	
	/** Remove the initializer of a for loop. 
	 * @return boolean True if successful, false if the parameter is no forloop.*/
	static public boolean removeForLoopInit(JCStatement forloop) {
		if (forloop instanceof JmlForLoop) {
			((JmlForLoop)forloop).init = com.sun.tools.javac.util.List.nil();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Check whether a class with the given name exists.
	 */
	public boolean classExists(String className) {
		for (JmlClassDecl c : classes) {
			// Compares simple names only. The first match wins, and duplicate names are not
			// detected.
			if (c.name.toString().equals(className)) {
				return true; 
			}
		}
		return false; 
	}

	/** Check whether a method with the given name exists in the selected class. */
	public boolean methodExists(String methodName,int classIndex) {
		// classIndex is not range-checked here. An invalid index throws from List.get instead of
		// ParseTreeIndexOutOfBoundsException.
		for (JmlMethodDecl m : methods.get(classIndex)) {
			if (m.name.toString().equals(methodName)) {
				return true; 
			}
		}
		return false; 
	}
}
