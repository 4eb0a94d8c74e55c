package zenvalio.parsetree;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCTypeParameter;
import com.sun.tools.javac.tree.JCTree.JCUnary;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import zenvalio.VarInfo;

import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTree.JmlDoWhileLoop;
import org.jmlspecs.openjml.JmlTree.JmlForLoop;
import org.jmlspecs.openjml.JmlTree.JmlWhileLoop;

/**
 * Turns one loop into a public method of its own whose parameters are the loop's variables.
 */
public class MethodCreator {

	private JCStatement loop;
	private JmlTree.Maker M;
	private ParseTreeWrapper code;
	private int classIndex;
	private int methIndex;
	private VarInfo variables;

	private MethodCreator(JCStatement loop, ParseTreeWrapper code, int classIndex, int methIndex, VarInfo variables) {
		this.loop = loop;
		this.variables = variables;
		this.code = code;
		this.classIndex = classIndex;
		this.methIndex = methIndex;
		this.M = JmlTree.Maker.instance(code.context());
	}

	/**
	 * Creates a new method from the loop
	 * @param loop the loop which becomes the body of the new method
	 * @param variables a list of all variables to be included in the parameter list
	 * @param addCounter toggles whether an iteration counter should be added or not
	 * @return JCMethodDecl containing the new method
	 * @throws UnsupportedTypeException if a variable is of a type which is not currently supported
	 */
	public static JCMethodDecl createMethod(JCStatement loop, ParseTreeWrapper code, int classIndex, int methIndex, VarInfo variables, boolean addCounter) throws UnsupportedTypeException{
		MethodCreator creator = new MethodCreator(loop, code, classIndex, methIndex, variables);
		return creator.create(addCounter);
	}

	/**
	 * With addCounter the loop node itself is changed: its body gets an increment first and it
	 * goes through ReturnReplacer. The body is then [int count_N = 0; loop; return count_N;] with
	 * return type int; otherwise it is just [loop] with void.
	 */
	private JCMethodDecl create(boolean addCounter) throws UnsupportedTypeException {
		ListBuffer<JCVariableDecl> params = new ListBuffer<JCVariableDecl>();
		// The new method declares the same thrown exceptions as the method the loop came from.
		JCMethodDecl fromMeth = code.getMethod(classIndex, methIndex);


		//create name
		Name methodName = newMethodName(fromMeth.name.toString());

		// One parameter per variable, in VarInfo order, named by its placeholder and typed by its
		// type expression.
		for(int i= 0; i<variables.size(); i++)
			params.append(M.VarDef(M.Modifiers(0), M.Name(variables.getPlaceHolder(i)), variables.getTypeExpression(i), null));

		//add counting var if required
		Name countName = newVarName("count");
		// The counter name is chosen before augmentLoop changes the loop, so it is checked against
		// the loop as written.
		ListBuffer<JCStatement> stats = new ListBuffer<JCStatement>();
		if(addCounter){
			//define count var
			stats.append(M.VarDef(M.Modifiers(0), countName, M.TypeIdent(TypeTag.INT), M.Literal(0)));
			//TODO recursively search the loop for break statements and increment count before
			//all break statements

			augmentLoop(countName, loop);
			//Should augment all return statements to return the counter before the original value
			ReturnReplacer.replace(countName, loop, code.context());
		}

		stats.append(loop);
		if(addCounter){
			//return count var
			stats.append(M.Return(M.Ident(countName)));
		}

		//construct method
		return M.MethodDef(M.Modifiers(Flags.PUBLIC), methodName,
				addCounter? M.TypeIdent(TypeTag.INT) : M.TypeIdent(TypeTag.VOID),
				List.<JCTypeParameter> nil(),
				params.toList(), fromMeth.thrown, M.Block(0, stats.toList()), null);
	}

	/**
	 * Gets the TypeTag for the given type
	 * @param type class describing the type
	 * @return the JCTag corresponding to the type
	 * @throws UnsupportedTypeException if the type is not currently supported
	 */
	public static TypeTag getTypeTag(Class<?> type) throws UnsupportedTypeException{
		// Among arrays only int[] is mapped, and no boolean or reference type is. Anything else
		// throws with the type name.
		if(type.equals(int.class))
			return TypeTag.INT;
		if(type.equals(short.class))
			return TypeTag.SHORT;
		if(type.equals(long.class))
			return TypeTag.LONG;
		if(type.equals(byte.class))
			return TypeTag.BYTE;
		if(type.equals(char.class))
			return TypeTag.CHAR;
		if(type.equals(float.class))
			return TypeTag.FLOAT;
		if(type.equals(double.class))
			return TypeTag.DOUBLE;
		if(type.equals(int[].class))
			return TypeTag.ARRAY;
		throw new UnsupportedTypeException(type.getName());
	}


	//Helper methods

	private Name newMethodName(String basename){

		int i;
		// Takes the first free suffix: if foo_0 and foo_1 exist in the class, the name is foo_2.
		for(i = 0; code.methodExists(basename+"_"+i, classIndex); i++);

		return Names.instance(code.context()).fromString(basename+"_"+i);

	}

	private Name newVarName(String prefix){
		//TODO this method is not full-proof, because there may be variables in the class body which could
		//also have the new name.
		Name newName;
		int i = 0;
		do{
			// The post-increment makes prefix_0 the first candidate. It moves on while the name is
			// one of the variables' full names or appears in the loop.
			newName = Names.instance(code.context()).fromString(prefix+"_"+i++);
		}while(variables.getFullNames().contains(newName.toString()) 
				|| VariableScanner.containsVar(loop, newName));
		
		return newName;
	}

	private void augmentLoop(Name countName, JCStatement loop){

		ListBuffer<JCStatement> stats = new ListBuffer<JCStatement>();

		//count++ as the first statement of the loop body
		JCIdent cname = M.Ident(countName);
		JCUnary inc = M.Unary(com.sun.tools.javac.tree.JCTree.Tag.POSTINC, cname);
		stats.append(M.Exec(inc));

		// Anything that is not a JML while or do-while loop is cast to JmlForLoop, so the caller
		// must pass one of those three.
		if(loop instanceof JmlWhileLoop){
			JmlWhileLoop whileloop = (JmlWhileLoop) loop;
			// The original body becomes the second statement of a new block, so count rises once
			// per iteration that starts, including the first pass of a do-while.
			stats.append(whileloop.body);
			whileloop.body = M.Block(0, stats.toList());
		}
		else if(loop instanceof JmlDoWhileLoop){
			JmlDoWhileLoop doloop = (JmlDoWhileLoop) loop;
			stats.append(doloop.body);
			doloop.body = M.Block(0, stats.toList());
		}
		else {
			JmlForLoop forloop = (JmlForLoop) loop;
			stats.append(forloop.body);
			forloop.body = M.Block(0, stats.toList());
		}
	}
}
