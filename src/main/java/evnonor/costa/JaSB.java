/*
 * Parses a cost expression such as "nat(n)*2" or "pow(2,nat(n))" into a tree of Value nodes,
 * simplifies it algebraically, and returns it either as text through start() or as a JML
 * expression through convertToJML(). Parsing is recursive descent over one StringTokenizer: get()
 * advances the shared current token, lookahead() tests it, and expr(), mulExpr() and primary()
 * build the nodes. process() then runs normalise(), which flattens sums and products with
 * collectBinary(), folds constants, cancels opposite terms and merges repeated terms and powers.
 * Object sizes named in c(size(...)) can be measured by compiling and running a generated program
 * on a Jamaica or host VM, with results cached per class name. Each instance parses one
 * expression, and both entry points prime current with a get() before parsing.
 */
package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.jmlspecs.openjml.API;
import org.jmlspecs.openjml.JmlTree;

public class JaSB
{
	/**
	 * Splits the expression at the operator, bracket and comma characters and returns those
	 * characters as tokens of their own; once it is read to the end, the instance cannot parse
	 * again.
	 */
	StringTokenizer tokenizer;
	/**
	 * Total length of the token texts consumed so far; error() indents its caret line by this many
	 * spaces.
	 */
	int pos;
	/**
	 * Text of all consumed tokens, echoed by error() ahead of the failing token.
	 */
	StringBuffer before;

	String classPath;
	/**
	 * When true, c(size(...)) becomes a concrete byte count; when false it stays a symbolic
	 * size(...) variable.
	 */
	boolean calculateSize;
	/**
	 * "jamaica" measures with jamaicac and jamaicavm; any other value, null included, uses javac
	 * and java.
	 */
	String vm;
	/**
	 * When true, a constant written as a call, such as c(f(x)), is replaced by 0.
	 */
	boolean removeNativeCalls;
	/**
	 * Measured size per class name, so each class is compiled and run at most once per instance; a
	 * measurement that throws stores nothing.
	 */
	TreeMap<String,Integer> sizeCache;

	/**
	 * Token under examination: lookahead() tests it, and get() returns it and moves on.
	 */
	Token<?> current;
	/**
	 * Token to hand out before the tokenizer is read again; get() uses it once and then clears it.
	 */
	Token<?> nextToken;

	/**
	 * Passing envp gives the process exactly this one variable in place of the inherited
	 * environment. The result is the printed number when there is one, e.g. "312" gives 312; empty
	 * output with exit status 1 gives 1; any other non-numeric output makes parseInt throw to the
	 * caller.
	 */
	private static int runJamaicaProcess(String command) throws Exception
	{
		String envp[] = new String[1];
		envp[0] = "JAMAICAVM_SCOPEDSIZE=32M";
		System.out.println("Going to execute jamaica");
		Process proc = Runtime.getRuntime().exec(command, envp);
		System.out.println("Executing jamaica");
		// The measured size comes back on standard output (an exit status keeps only 8 bits);
		// a command that prints nothing gives its exit status. Both outputs are read to the end.
		String output = new String(proc.getInputStream().readAllBytes()).trim();
		proc.getErrorStream().transferTo(System.err);
		// exitValue() throws unless the process has ended, so waitFor must come first.
		proc.waitFor();
		System.out.println(command + ": " + proc.exitValue());
		return output.isEmpty() ? proc.exitValue() : Integer.parseInt(output);
	}

	/**
	 * Runs javac or java with the inherited environment and reads the result the same way as
	 * runJamaicaProcess: a compile that prints nothing and exits 0 returns 0, which the caller
	 * treats as success.
	 */
	private static int runHostProcess(String command) throws Exception
	{
		System.out.println("Going to execute javac");
		Process proc = Runtime.getRuntime().exec(command);
		System.out.println("Executing javac");
		String output = new String(proc.getInputStream().readAllBytes()).trim();
		proc.getErrorStream().transferTo(System.err);
		proc.waitFor();
		System.out.println(command + ": " + proc.exitValue());
		return output.isEmpty() ? proc.exitValue() : Integer.parseInt(output);
	}

	/**
	 * Measures one instance of the named class on the Jamaica VM. It writes memorytest.java to the
	 * working directory, compiles it with jamaicac and runs it with jamaicavm. The program enters
	 * a 32*1024-byte VTMemory area, builds the object with its no-argument constructor, and prints
	 * how much the area's consumption grew. runJamaicaProcess returns that printed number.
	 */
	private static int doJamaicaTestSize(String object, String classPath) throws Exception
	{
		// Nested classes arrive in binary form with '$' but source code names them with '.', so
		// "a.b.C$D" becomes "a.b.C.D".
		object = object.replace("$", ".");

		try
		{
			FileWriter fileStream = new FileWriter("memorytest.java");
			BufferedWriter out = new BufferedWriter(fileStream);
			out.write("import javax.realtime.RealtimeThread;"
				+"import javax.realtime.VTMemory;"
				+"public class memorytest extends RealtimeThread {"
				+"public void run(){"
				+"final VTMemory sma = new VTMemory(32*1024);"
				+"sma.enter(new Runnable(){"
				+"public void run(){"
				+"long before =getCurrentMemoryArea().memoryConsumed();"
				+object+" a = new "+object+"();"
				+"long after=getCurrentMemoryArea().memoryConsumed();"
				+"int size = (int)(after-before);"
				+"System.out.print(size);"
				+"}"
				+"});"
				+"}"
				+"public static void main(String[] args) {"
				+"new memorytest().start();"
				+"}"
				+"}");
			out.close();
		}
		catch (Exception e)
		{
			// A failed write is only reported; compilation still runs on whatever memorytest.java
			// exists.
			System.err.println("Error: " + e.getMessage());
		}

		System.err.println("Calculating size of " + object);
		// A nonzero compile result aborts the measurement with an exception, so testSize caches
		// nothing for this class.
		if (runJamaicaProcess("jamaicac -classpath "+classPath+" memorytest.java")!=0)
			throw new Exception("calculating "+object+" failed");
		// The leading "." puts the freshly compiled memorytest class on the class path ahead of
		// classPath.
		int size = runJamaicaProcess("jamaicavm -classpath .:"+classPath+" memorytest");
		System.err.println(" = "+size);
		return size;
	}

	/**
	 * Host-VM counterpart of doJamaicaTestSize. The generated memorytestopen program reads used
	 * heap as total minus free memory before and after constructing one instance, and prints the
	 * difference. Each reading follows a collectGarbage call that runs System.gc and finalization
	 * with short sleeps, five times. The instance is used again after the last reading, so it
	 * stays reachable while that collection runs.
	 */
	private static int doHostTestSize(String object, String classPath) throws Exception
	{
		object = object.replace("$", ".");

		try
		{
			FileWriter fileStream = new FileWriter("memorytestopen.java");
			BufferedWriter out = new BufferedWriter(fileStream);
			out.write("import java.lang.management.*; "
				+"public class memorytestopen {"
				+"static void collectGarbage() {"
				+" for (int i = 0; i < 5; i++) {"
				+" try {"
				+" System.gc();"
				+" Thread.currentThread().sleep(10);"
				+" System.runFinalization();"
				+" Thread.currentThread().sleep(10);"
				+" } catch (InterruptedException ex) {"
				+" ex.printStackTrace();"
				+" }"
				+" }"
				+" }"
				+" public static void main(String args[]) {"
				+" Runtime.getRuntime().totalMemory();"
				+" Runtime.getRuntime().freeMemory();"
				+" collectGarbage();"
				+" long before = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();"
				+" collectGarbage();"
				+" "+object+" a = new "+object+"();"
				+" collectGarbage();"
				+" long after = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();"
				+" int size = (int)(after-before);"
				+" Object b = a;"
				+" System.out.print(size);"
				+" }"
				+" }");
			out.close();
		}
		catch (Exception e)
		{
			System.err.println("Error: " + e.getMessage());
		}

		System.err.println("Calculating size of " + object);
		// As on the Jamaica path, a nonzero compile result throws before any run.
		if (runHostProcess("javac -classpath "+classPath+" memorytestopen.java")!=0)
			throw new Exception("calculating "+object+" failed");
		// With thread-local allocation buffers the object does not show in the heap use (on G1 the
		// difference even comes out negative), so the test program allocates in the shared heap.
		int size = runHostProcess("java -XX:-UseTLAB -classpath .:"+classPath+" memorytestopen");
		System.err.println(" = "+size);
		return size;
	}

	/**
	 * Returns the cached size when the class was measured before. Otherwise it measures once and
	 * stores the result, e.g. a second c(size(a/b/C,0)) in the same expression reuses the first
	 * value. "jamaica".equals(vm) also handles a null vm, which picks the host path.
	 */
	private int testSize(String object, String classPath) throws Exception
	{
		Integer result = sizeCache.get(object);
		if (result==null)
		{
			int size;
			if ("jamaica".equals(vm))
				size = doJamaicaTestSize(object,classPath);
			else
				size = doHostTestSize(object,classPath);
			result=new Integer(size);
			sizeCache.put(object,result);
		}
		return result.intValue();
	}

	/**
	 * Whitespace is not a delimiter, so blanks stay attached to tokens and next() trims them:
	 * "nat( n )" yields nat, (, " n " read as n, and ).
	 */
	JaSB(String expr, String classPath, boolean calculateSize, String vm, boolean removeNativeCalls)
	{
		tokenizer = new StringTokenizer(expr,"+-*()[],",true);
		before = new StringBuffer();
		this.classPath=classPath;
		this.calculateSize=calculateSize;
		this.vm=vm;
		this.sizeCache=new TreeMap<String,Integer>();
		this.removeNativeCalls=removeNativeCalls;
	}

	/**
	 * Echoes the consumed text, the current token and the unread rest of the input on one line,
	 * then carets under the current token, then throws so every parse method unwinds; start()
	 * turns this into "fail!". For "pow(2 3)", "2 3" is a single TEXT token, so the ',' check
	 * fails at pos 3+1+3 = 7 with one caret under ')'. The EOF token's null text is replaced by
	 * one space so that one caret is still drawn.
	 */
	void error(String message) throws Exception
	{
		System.out.print(before);
		if (current.text!=null)
			System.out.print(current.text);
		while (tokenizer.hasMoreTokens())
			System.out.print(tokenizer.nextToken());
		System.out.println();
		for (int i=0; i<pos; i++)
			System.out.print(" ");
		if (current.text==null)
			current.text=" ";
		for (int i=0; i<current.text.length(); i++)
			System.out.print("^");
		System.out.println();
		throw new Exception(message+" (pos: "+pos+")");
	}

	boolean hasNext()
	{
		return tokenizer.hasMoreTokens();
	}

	/**
	 * Classifies the next raw token and skips tokens that are blank after trimming. Keywords match
	 * exactly, so "3*nat(n)" gives NUMBER, MUL, VARIABLE, OPEN, TEXT, CLOSE. At the end of input
	 * it returns EOF with null text.
	 */
	Token<?> next()
	{
		while (true)
		{
			if (!tokenizer.hasMoreTokens())
				return new Token<String>(TokenType.EOF,null);
			String tokenText = tokenizer.nextToken();
			tokenText = tokenText.trim();
			// Blank runs, such as the space in "nat(n) + 3", come out of the tokenizer as tokens
			// of their own and are dropped here.
			if (tokenText.length()==0) continue;
			if ("pow".equals(tokenText))
				return new Token<String>(TokenType.POW,tokenText);
			else if ("*".equals(tokenText))
				return new Token<String>(TokenType.MUL,tokenText);
			else if ("+".equals(tokenText))
				return new Token<String>(TokenType.PLUS,tokenText);
			else if ("(".equals(tokenText))
				return new Token<String>(TokenType.OPEN,tokenText);
			else if (")".equals(tokenText))
				return new Token<String>(TokenType.CLOSE,tokenText);
			else if ("nat".equals(tokenText))
				return new Token<String>(TokenType.VARIABLE,tokenText);
			else if ("c".equals(tokenText))
				return new Token<String>(TokenType.CONSTANT,tokenText);
			else if ("size".equals(tokenText))
				return new Token<String>(TokenType.SIZE,tokenText);
			else if (",".equals(tokenText))
				return new Token<String>(TokenType.COMMA,tokenText);
			else if ("refType".equals(tokenText))
				return new Token<String>(TokenType.REFTYPE,tokenText);
			else if ("primitiveType".equals(tokenText))
				return new Token<String>(TokenType.PRIMITIVE_TYPE,tokenText);
			else if ("max".equals(tokenText))
				return new Token<String>(TokenType.MAX,tokenText);
			else if ("[".equals(tokenText))
				return new Token<String>(TokenType.OPEN_SQUARE,tokenText);
			else if ("]".equals(tokenText))
				return new Token<String>(TokenType.CLOSE_SQUARE,tokenText);
			// A token that parses as an int becomes NUMBER carrying the Integer. The tokenizer
			// splits '-' off, so numbers here are never negative, and a leading minus comes back
			// as a separate MIN token. Digits beyond the int range fail to parse and end up as
			// TEXT.
			try
			{
				Integer i=new Integer(tokenText);
				return new Token<Integer>(TokenType.NUMBER,tokenText,i);
			}
			catch (Exception e) {}
			if ("-".equals(tokenText))
				return new Token<String>(TokenType.MIN,tokenText);
			return new Token<Object>(TokenType.TEXT,tokenText,tokenText);
		}
	}

	/**
	 * current must already have been set by a first get(), or this dereferences null.
	 */
	boolean lookahead(TokenType type)
	{
		if (current.type==type)
			return true;
		return false;
	}

	/**
	 * The first call finds current null and only primes it. Later calls add the consumed token's
	 * text to before and its length to pos, so error() can point at the next token.
	 */
	Token<?> get()
	{
		Token<?> retval=current;

		if (current!=null)
		{
			pos+=current.text.length();
			before.append(current.text);
		}

		current=(nextToken!=null)?nextToken:next();
		nextToken=null;

		return retval;
	}

	/**
	 * Token types that can begin an operand; SIZE, COMMA, CLOSE and the other types cannot, so
	 * expr() and mulExpr() report "primary expected" on them.
	 */
	boolean lookaheadPrimary()
	{
		if (lookahead(TokenType.NUMBER) || lookahead(TokenType.OPEN) || lookahead(TokenType.CONSTANT) || lookahead(TokenType.VARIABLE) || lookahead(TokenType.POW) || lookahead(TokenType.TEXT) || lookahead(TokenType.MIN) || lookahead(TokenType.MAX))
			return true;
		return false;
	}

	/**
	 * Parses one operand, chosen by the current token: a name, a bracketed expression, pow, max,
	 * nat, unary minus, a c(...) constant, or a number. Any other token reaches error(). Each
	 * branch checks every expected token before consuming it, e.g. "pow(2,nat(n))" gives
	 * PowerOperation(2, n).
	 */
	Value primary() throws Exception
	{
		if (lookahead(TokenType.TEXT))
		{
			// A bare name becomes a Variable, as each letter does in "y*x+x".
			return new Variable(get().text);
		}

		if (lookahead(TokenType.OPEN))
		{
			get();
			Value retval=expr();
			if (!lookahead(TokenType.CLOSE))
				error("expected ')'");

			get();
			return retval;
		}
		else if (lookahead(TokenType.POW))
		{
			get();
			Value retval=null;

			if (!lookahead(TokenType.OPEN))
				error("expected '('");
			get();
			if (!lookaheadPrimary())
				error("expected primary()");
			// Only operands are accepted as pow arguments, so an operator inside one must be
			// bracketed: pow((n+1),2) parses, while pow(n+1,2) stops at '+' with "expected ','".
			Value a=primary();
			if (!lookahead(TokenType.COMMA))
				error("expected ','");
			get();
			if (!lookaheadPrimary())
				error("expected primary()");
			Value b=primary();

			retval = new PowerOperation(a,b);

			if (!lookahead(TokenType.CLOSE))
				error("expected ')'");
			get();
			return retval;
		}
		else if (lookahead(TokenType.MAX))
		{
			get();
			Value retval=null;

			if (!lookahead(TokenType.OPEN))
				error("expected '('");
			get();

			if (!lookahead(TokenType.OPEN_SQUARE))
				error("expected '['");
			get();

			if (!lookaheadPrimary())
				error("expected expr()");
			// max arguments are full expressions, e.g. max([2*3+1,pow(2,3)]).
			Value a=expr();
			if (!lookahead(TokenType.COMMA))
				error("expected ','");
			get();
			if (!lookaheadPrimary())
				error("expected expr()");
			Value b=expr();

			retval = new MaxOperation(a,b);

			if (!lookahead(TokenType.CLOSE_SQUARE))
				error("expected ']'");
			get();

			if (!lookahead(TokenType.CLOSE))
				error("expected ')'");
			get();
			return retval;
		}
		else if (lookahead(TokenType.CONSTANT))
		{
			Value retval=null;
			get();

			// now we have to eat a '(', 'size(text)' ')' sequence
			if (!lookahead(TokenType.OPEN))
				error("expected '('");
			get();
			if (!lookahead(TokenType.MAXIMIZE_FAILED) && !lookahead(TokenType.SIZE) && !lookahead(TokenType.TEXT))
				error("expected 'size' or 'maximize_failed' or constant name");
			// A constant name may carry an argument list whose trimmed tokens are joined unchanged
			// up to the first ')': c(f(x,y)) gives the variable "f(x,y)", or 0 when
			// removeNativeCalls is set.
			if (lookahead(TokenType.TEXT))
			{
				Token<?> text = get();
				String out=text.text;
				boolean function=false;
				if (lookahead(TokenType.OPEN))
				{
					function=true;
					text = get();
					out+=text.text;
					while (!lookahead(TokenType.CLOSE))
					{
						text = get();
						out+=text.text;
					}
					text = get();
					out+=text.text;
				}
				if (removeNativeCalls&&function)
					retval = new Number(0);
				else
					retval = new Variable(out);
			}
			else if (lookahead(TokenType.SIZE))
			{
				// With calculateSize, the size becomes a Number: refType(...) counts as 4 bytes, a
				// primitive uses the table below, and a named class is measured by testSize, e.g.
				// c(size(primitiveType(long),1)) gives 8.
				if (calculateSize)
				{
					int retSize=0;

					get();
					if (!lookahead(TokenType.OPEN))
						error("expected '('");
					get();
					if (!lookahead(TokenType.PRIMITIVE_TYPE) && !lookahead(TokenType.TEXT) && !lookahead(TokenType.REFTYPE))
						error("expected class name or 'primitiveType'");
					if (lookahead(TokenType.REFTYPE))
					{
						get();
						if (!lookahead(TokenType.OPEN))
							error("expected '('");
						get();
						if (!lookahead(TokenType.TEXT))
							error("expected text");
						get();
						if (!lookahead(TokenType.CLOSE))
							error("expected ')'");
						get();
						// Every reference counts as 4 bytes, whatever class refType names.
						retSize = 4;
					}
					else if (lookahead(TokenType.TEXT))
					{
						Token<?> text = get();
						// Slashes in the class name become dots before measuring, so
						// "java/lang/Object" is measured as "java.lang.Object".
						retSize = testSize(text.text.replace('/','.'),classPath);
					}
					else
					{
						get();
						if (!lookahead(TokenType.OPEN))
							error("expected '('");
						get();
						if (!lookahead(TokenType.TEXT))
							error("expected text");
						Token<?> text = get();
						if (!lookahead(TokenType.CLOSE))
							error("expected ')'");
						get();
						// For TEXT tokens, token holds the same string as text. A name missing
						// from this table, such as boolean, leaves the size at 0.
						if ("int".equals(text.token))
							retSize=4;
						else if ("byte".equals(text.token))
							retSize=1;
						else if ("short".equals(text.token))
							retSize=2;
						else if ("char".equals(text.token))
							retSize=2;
						else if ("long".equals(text.token))
							retSize=8;
						else if ("float".equals(text.token))
							retSize=4;
						else if ("double".equals(text.token))
							retSize=8;
					}

					// The trailing ", number" must be present and is consumed, but its value is
					// not used.
					if (!lookahead(TokenType.COMMA))
						error("expected ','");
					get();
					if (!lookahead(TokenType.NUMBER))
						error("expected integer");
					get();
					if (!lookahead(TokenType.CLOSE))
						error("expected ')'");
					get();

					retval = new Number(retSize);
				}
				else
				{
					get();
					if (!lookahead(TokenType.OPEN))
						error("expected '('");
					get();
					if (!lookahead(TokenType.PRIMITIVE_TYPE) && !lookahead(TokenType.TEXT) && !lookahead(TokenType.REFTYPE))
						error("expected class name or 'primitiveType'");
					if (lookahead(TokenType.REFTYPE))
					{
						get();
						if (!lookahead(TokenType.OPEN))
							error("expected '('");
						get();
						if (!lookahead(TokenType.TEXT))
							error("expected text");
						get();
						if (!lookahead(TokenType.CLOSE))
							error("expected ')'");
						get();
						// Without calculateSize, all reference sizes share this one variable name,
						// whatever class refType names.
						retval = new Variable("size(Reference)");
					}
					else if (lookahead(TokenType.TEXT))
					{
						Token<?> text = get();
						// Produces names such as "size(java.lang.Object)" from "java/lang/Object",
						// and "size(int)" in the primitive branch.
						retval = new Variable("size("+text.text.replace('/','.')+")");
					}
					else
					{
						get();
						if (!lookahead(TokenType.OPEN))
							error("expected '('");
						get();
						if (!lookahead(TokenType.TEXT))
							error("expected text");
						Token<?> text = get();
						if (!lookahead(TokenType.CLOSE))
							error("expected ')'");
						get();
						retval = new Variable("size("+text.token+")");
					}

					if (!lookahead(TokenType.COMMA))
						error("expected ','");
					get();
					if (!lookahead(TokenType.NUMBER))
						error("expected integer");
					get();
					if (!lookahead(TokenType.CLOSE))
						error("expected ')'");
					get();
				}
			}
			else
				get();
				// let_maximize_failed(maximize_failed)
				// ignored text
			if (!lookahead(TokenType.CLOSE))
				error("expected ')'");
			get();
			return retval;
		}
		else if (lookahead(TokenType.VARIABLE))
		{
			get();
			if (!lookahead(TokenType.OPEN))
				error("expected '('");
			get();
			// nat only adds brackets around an expression, and the result is the expression
			// itself, so "nat(n)+3" prints as n+3.
			Value retval=expr();
			if (!lookahead(TokenType.CLOSE))
				error("expected ')'");
			get();
			return retval;
		}
		else if (lookahead(TokenType.MIN))
		{
			get();
			// Unary minus takes only the following operand, so "-nat(n)*2" is (-n)*2, because
			// mulExpr applies '*' afterwards.
			if (lookaheadPrimary())
			{
				Value pr=primary();
				return new Negation(pr);
			}
			else
				error("expected primary after '-'");
		}
		else if (!lookahead(TokenType.NUMBER))
		{
			error("did not recognise this text (expected variable or constant or something)");
		}
		// Reached only with a NUMBER token, since error() always throws for anything else.
		Token<?> number = get();
		if (number.token instanceof Integer)
		{
			return new Number((Integer)(number.token));
		}
		return null;
	}

	/**
	 * Products of operands, grouped to the left and binding tighter than sums: "2*3*n" gives
	 * Mul(Mul(2,3),n).
	 */
	Value mulExpr() throws Exception
	{
		if (!lookaheadPrimary())
			error("primary expected");
		Value retval=primary();
		while (lookahead(TokenType.MUL))
		{
			get();
			// No lookaheadPrimary check is needed here, because primary() itself reaches error()
			// on a token that cannot start an operand.
			Value b=primary();
			retval = new MultiplicationOperation(retval,b);
		}
		return retval;
	}

	/**
	 * Sums of products. Subtraction becomes addition of a Negation, so "3*3-2*2" gives
	 * Add(Mul(3,3), Neg(Mul(2,2))).
	 */
	Value expr() throws Exception
	{
		if (!lookaheadPrimary())
			error("primary expected");
		Value retval=mulExpr();

		while (lookahead(TokenType.PLUS) || lookahead(TokenType.MIN) || lookahead(TokenType.NUMBER))
		{
			boolean min = lookahead(TokenType.MIN);
			// A number that directly follows a term, with no operator between, is added to it:
			// "nat(n) 3" gives n+3.
			if (lookahead(TokenType.NUMBER))
			{
				Token<?> b = get();
				if (b.token instanceof Integer)
					retval = new AdditionOperation(retval,new Number((Integer)(b.token)));
			}
			else
			{
				get();
				Value b=mulExpr();
				retval = new AdditionOperation(retval,(min)?(new Negation(b)):(b));
			}
		}

		return retval;
	}

	/**
	 * Primes current, parses one expression and simplifies it; tokens after that expression are
	 * not read. Any exception, whether from error() or from a failed size measurement, yields
	 * "fail!".
	 */
	String start()
	{
		try
		{
			get();
			Value ret = expr();
			ret = process(ret);
			return ret.toString();
		}
		catch (Exception e)
		{
			return "fail!";
		}
	}

	/**
	 * Same parse and simplification as start(), translated with the given Maker. On any exception
	 * it prints the stack trace and returns null.
	 */
	public JCTree.JCExpression convertToJML(JmlTree.Maker M)
	{
		JCTree.JCExpression retval=null;
		try
		{
			get();
			Value ret = expr();
			ret = process(ret);

			retval = ret.translateToJML(M);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retval;
	}

	// apply the rule pow(x,y)*x -> pow(x,y+1)
	Value powCompact(Value node)
	{
		// Changes the power node in place and returns it in place of the product, e.g.
		// Mul(pow(x,2),x) becomes pow(x,2+1). Only a power on the left of '*' matches, and
		// children are rewritten recursively afterwards.
		if (!(node instanceof BinaryOperation))
			return node;
		BinaryOperation ret = (BinaryOperation)node;

		if (ret instanceof MultiplicationOperation)
		{
			Value first = ret.firstComponent();
			Value b = ret.secondComponent();

			if (first instanceof PowerOperation)
			{
				PowerOperation a = (PowerOperation)first;

				if (a.firstComponent().equals(b))
				{
					AdditionOperation plus1 = new AdditionOperation(a.secondComponent(),new Number(1));
					a.setSecondComponent(plus1);
					ret = a;
				}
			}
		}

		ret.setFirstComponent(powCompact(ret.firstComponent()));
		ret.setSecondComponent(powCompact(ret.secondComponent()));
		return ret;
	}

	// calculate terms if both are concrete
	Value calculate(Value node)
	{
		// Folds bottom-up, so children are numbers before the parent is tested, e.g. (2+2)*3 gives
		// 12. Sums and products wrap on int overflow. pow goes through double, and intValue clamps
		// results outside the int range to its limits. Non-binary nodes are returned as they are.
		if (!(node instanceof BinaryOperation))
			return node;
		BinaryOperation ret = (BinaryOperation)node;

		ret.setFirstComponent(calculate(ret.firstComponent()));
		ret.setSecondComponent(calculate(ret.secondComponent()));
		
		// if both components are numeric -> calculate result
		if (ret.firstComponent() instanceof Number && ret.secondComponent() instanceof Number)
		{
			Number a = (Number)ret.firstComponent();
			Number b = (Number)ret.secondComponent();

			if (ret instanceof AdditionOperation)
			{
				return new Number(a.intValue()+b.intValue());
			}
			else if (ret instanceof MultiplicationOperation)
			{
				return new Number(a.intValue()*b.intValue());
			}
			else if (ret instanceof PowerOperation)
			{
				return new Number(new Double(Math.pow(a.intValue(),b.intValue())).intValue());
			}
			else if (ret instanceof MaxOperation)
			{
				return new Number(Math.max(a.intValue(),b.intValue()));
			}
		}

		return ret;
	}

	/**
	 * Flattens a chain of the prototype's class into three lists: number leaves with their sign
	 * applied, other positive subtrees, and other negated subtrees. A subtree of another class is
	 * normalised first and may become a number or join the chain. For
	 * (nat(a)+nat(b))-(nat(x)+nat(y)), a and b go to others and x and y to othersNegative.
	 */
	void collectBinary(Value prototype, Value current, boolean currentNegative, Vector<Number> concreteNumbers, Vector<Value> others, Vector<Value> othersNegative)
	{
		if (!(prototype.getClass().equals(current.getClass())))
		{
			current = normalise(current);
		}

		if (current instanceof Number)
		{
			// A negated number leaf is stored with its sign already applied, so -(2) in a sum
			// contributes -2.
			concreteNumbers.add(currentNegative ? new Number(-((Number)current).intValue()) : (Number)current);
			return;
		}
		else if (current instanceof Negation)
		{
			// The sign flips and carries down to every leaf of the negated subtree when that
			// subtree continues the same chain; in a product only to its first leaf, since
			// -(a*b) is (-a)*b.
			currentNegative = !currentNegative;
			current = ((Negation)current).value;
		}
		// After any Negation is unwrapped, a node still of another class is stored whole, in the
		// list that matches its sign.
		if (!(prototype.getClass().equals(current.getClass())))
		{
			if (currentNegative)
				othersNegative.add(current);
			else
				others.add(current);
			return;
		}

		BinaryOperation binop = (BinaryOperation)current;
		collectBinary(prototype,binop.firstComponent(),currentNegative,concreteNumbers,others,othersNegative);
		collectBinary(prototype,binop.secondComponent(),currentNegative && !(prototype instanceof MultiplicationOperation),concreteNumbers,others,othersNegative);
	}

	/**
	 * Scans the elements after index i for the term v and sums their countTerm results into the
	 * returned value. Each matching element shrinks to without(v), or is removed when nothing is
	 * left. Returns null when no later element contains v.
	 */
	Value _eliminateDuplicatesInAddition(Vector<Value> all, int i, Value v)
	{
		Value retval=null;

		// eliminate all occurances in the following
		for (int j=i+1; j<all.size(); j++)
		{
			Value w = all.get(j);
			Value count = w.countTerm(v,false);
			if (count!=null)
			{
				if (retval!=null)
					retval = new AdditionOperation(retval,count);
				else
					retval = count;
				Value wo = w.without(v);
				if (wo!=null)
					all.setElementAt(wo,j);
				else
				{
					all.remove(j);
					// Stepping back keeps the element that slid into index j from being skipped.
					j--;
				}
			}
		}

		return retval;
	}

	/**
	 * For each element, tries its terms in turn. When the element has a countTerm for a term and
	 * at least one later element shares it, element i becomes normalise(sum of counts * term), and
	 * that element stops trying further terms. The test "(x+2)*a+(x+2)*b+(x+2)*d" expects
	 * "(a+b+d)*(x+2)".
	 */
	boolean eliminateDuplicatesInAddition(Vector<Value> all)
	{
		boolean retval=false;

		// test all values for constant factors
		for (int i=0; i<all.size(); i++)
		{
			Value v = all.get(i);
			Vector<Value> terms = new Vector<Value>();
			v.allTerms(terms);
			findMajorOccurenceLoop: for (Value term : terms)
			{
				// if there is a term in the list of terms to add that occures also in this element i
				Value count = v.countTerm(term,true);
				if (count!=null)
				{
					boolean replace = false;

					// eliminate all occurances in the following
					Value result = _eliminateDuplicatesInAddition(all,i,term);
					if (result!=null)
					{
						replace = true;
						count = new AdditionOperation(count,result);
					}

					// A term found in no later element leaves element i unchanged.
					if (replace)
					{
						// store changes for element i
						v = new MultiplicationOperation(count,term);
						v = normalise(v);
						all.setElementAt(v,i);
						retval = true;
						break findMajorOccurenceLoop;
					}
				}
			}
		}
		return retval;
	}

	/**
	 * The first pass groups equal factors into a power; the second merges powers with later
	 * factors of the same base. Returns whether anything changed.
	 */
	boolean eliminateDuplicatesInMultiplication(Vector<Value> all)
	{
		boolean retval=false;

		// test all values for the major occurence
		// e.g.: x*x*y -> pow(x,2)*y
		for (int i=0; i<all.size(); i++)
		{
			Value v = all.get(i);
			Vector<Value> terms = new Vector<Value>();
			v.allTerms(terms);
			findMajorOccurenceLoop: for (Value term : terms)
			{
				// if there is a term in the list of terms to multiply that occures also in this element i
				if (v.equals(term))
				{
					Value count = new Number(1);
					boolean replace = false;
					// eliminate all occurances in the following
					for (int j=i+1; j<all.size(); j++)
					{
						Value c2 = all.get(j).timesTerm(term);
						if (c2!=null)
						{
							replace = true;
							count = new AdditionOperation(count,c2);
							Value wo = all.get(j).without(term);
							if (wo==null)
							{
								all.remove(j);
								j--;
							}
							else
								all.setElementAt(wo,j);
						}
					}
					if (replace)
					{
						// store changes for element i
						v = new PowerOperation(term,count);
						v = normalise(v);
						all.setElementAt(v,i);
						retval = true;
						break findMajorOccurenceLoop;
					}
				}
			}
		}

		// now some more multiplications
		// e.g. pow(x,y) * x -> pow(x,y+1)
		for (int i=0; i<all.size(); i++)
		{
			// A power absorbs later entries by changing its exponent in place, and the new
			// exponent is left unnormalised: pow(n,3)*pow(n,2) gives pow(n,3+2). Only a power
			// earlier in the list absorbs a later entry.
			Value entry = all.get(i);
			if (entry instanceof PowerOperation)
			{
				PowerOperation a = (PowerOperation)entry;
				for (int j=i+1; j<all.size(); j++)
				{
					Value b = all.get(j);
					// if pow(x,y)*x -> pow(x,y+1)
					if (a.firstComponent().equals(b))
					{
						AdditionOperation plus1 = new AdditionOperation(a.secondComponent(),new Number(1));
						a.setSecondComponent(plus1);
						all.remove(j);
						j--;
						retval = true;
					}
					// if pow(x,y)*pow(x,z) -> pow(x,y+z)
					else if (b instanceof PowerOperation)
					{
						PowerOperation powb = (PowerOperation)b;
						if (a.firstComponent().equals(powb.firstComponent()))
						{
							AdditionOperation plus1 = new AdditionOperation(a.secondComponent(),powb.secondComponent());
							a.setSecondComponent(plus1);
							all.remove(j);
							j--;
							retval = true;
						}
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Returns a simplified equivalent of node, changing node's children in place along the way.
	 * Negations and powers get local rules and max folds when concrete. Symmetrical nodes are
	 * flattened through collectBinary, their numbers combined, opposite terms cancelled,
	 * duplicates merged, and the result rebuilt.
	 */
	Value normalise(Value node)
	{
		boolean returnNegative = false;
		if (!(node instanceof BinaryOperation))
		{
			if (node instanceof Negation)
			{
				Negation ret = ((Negation)node);
				ret.value = normalise(ret.value);
				// A double negation collapses: "-(-(nat(n)))" gives n. A negated number becomes a
				// negative Number.
				if (ret.value instanceof Negation)
				{
					ret = (Negation)ret.value;
					node=ret.value;
				}
				else if (ret.value instanceof Number)
				{
					Number n = (Number)ret.value;
					node = new Number(-n.intValue());
				}
			}
			return node;
		}
		BinaryOperation ret = (BinaryOperation)node;

			// Nodes reporting isSymmetrical() false keep their operand order and are only
			// normalised child by child, with extra rules for powers.
			if (!ret.isSymmetrical())
			{
				ret.a = normalise(ret.a);
				ret.b = normalise(ret.b);
				if (ret instanceof PowerOperation)
				{
					PowerOperation pow = (PowerOperation)ret;
					// Both operands are numbers here, e.g. pow(2,3) gives 8, with the same
					// double-based clamping as calculate().
					if (pow.isConcrete())
					{
						ret.setFirstComponent(normalise(pow.firstComponent()));
						ret.setSecondComponent(normalise(pow.secondComponent()));
						Number a = (Number)(pow.firstComponent());
						Number b = (Number)(pow.secondComponent());
						return new Number(new Double(Math.pow(a.intValue(),b.intValue())).intValue());
					}
					else if ((pow.secondComponent() instanceof Number)&&(((Number)pow.secondComponent()).intValue()==0))
					{
						return new Number(1);
					}
					else if ((pow.secondComponent() instanceof Number)&&(((Number)pow.secondComponent()).intValue()==1))
					{
						return pow.firstComponent();
					}
					else if ((pow.firstComponent() instanceof PowerOperation))
					{
						PowerOperation pow2 = (PowerOperation)pow.firstComponent();
						ret.setFirstComponent(pow2.firstComponent());
						ret.setSecondComponent(new MultiplicationOperation(pow2.secondComponent(),pow.secondComponent()));
					}
				}

				return ret;
			}


			// max is never flattened. It folds only when both operands end up as numbers:
			// max([2*3+1,pow(2,3)]) becomes max(7,8), then 8.
			if (ret instanceof MaxOperation)
			{
				MaxOperation max = (MaxOperation)ret;
				max.a = normalise(max.a);
				max.b = normalise(max.b);
				if (max.isConcrete())
					return new Number(Math.max(((Number)max.a).intValue(),((Number)max.b).intValue()));
				else
					return max;
			}


			// collect all binary terms of this node (only Addition or Multiplication):
			// (a+b)+(c+(d+e)) -> a," ",b," ",c," ",d," ",e
			// where a,b obtained on the left branch and c,d,e on the right
			Vector<Number> concreteNumbers = new Vector<Number>();
			Vector<Value> allPos = new Vector<Value>();
			Vector<Value> allNeg = new Vector<Value>();

			// ret is its own prototype, so the root is always walked as a chain.
			collectBinary(ret,ret,false,concreteNumbers,allPos,allNeg);

			// calculate term of all the numbers
			if (concreteNumbers.size()>0)
			{
				// Numbers combine by the chain's operation: "nat(n)*2*3" folds 2 and 3 into 6.
				int current = concreteNumbers.remove(0).intValue();
				for (Number v : concreteNumbers)
				{
					if (ret instanceof AdditionOperation)
					{
						current += v.intValue();
					}
					else if (ret instanceof MultiplicationOperation)
					{
						current *= v.intValue();
					}
				}
				// A product of 0 discards every other factor. A product of -1 drops the number and
				// negates the whole result, so "-1*n" gives -n. The identities 0 in a sum and 1 in
				// a product are dropped; any other number is appended after the non-numeric terms.
				if (ret instanceof MultiplicationOperation && current == 0)
				{
					return new Number(0);
				}
				else if (ret instanceof MultiplicationOperation && current == -1)
				{
					returnNegative=true;
				}
				else if (!((ret instanceof AdditionOperation)&&current==0) && !((ret instanceof MultiplicationOperation)&&current==1))
				{
					allPos.add(new Number(current));
				}
			}

			if (ret instanceof MultiplicationOperation)
			{
				// reduce negativ terms by 2
				while (allNeg.size() >= 2)
				{
					allPos.add(allNeg.remove(0));
					allPos.add(allNeg.remove(0));
				}
			}

			if (ret instanceof AdditionOperation)
			{
				// a-a+b-b -> 0
				for (int i=0; i<allPos.size(); )
				{
					Value v = allPos.get(i);

					if (allNeg.contains(v))
					{
						allPos.remove(v);
						allNeg.remove(v);
					}
					else
						i++;
				}
			}

			Value retval = null;
			// all is the same vector as allPos; negatives are appended to it as Negation nodes
			// after the positives.
			Vector<Value> all=allPos;
			// move to this vector
			for (Value v : allNeg)
			{
				all.add(new Negation(v));
			}

			if (ret instanceof AdditionOperation)
			{
				eliminateDuplicatesInAddition(all);
			}

			if (ret instanceof MultiplicationOperation)
			{
				eliminateDuplicatesInMultiplication(all);
			}

			// rebuild the expression from the collected terms
			if (all.size()>0)
			{
				retval = all.remove(0);
				while (all.size()>1)
				{
					Value next = all.remove(0);
					retval = ret.create(retval,next);
				}

				if (all.size()==1)
				{
					Value last = all.remove(0);
					if (last instanceof Number && ret instanceof MultiplicationOperation)
						retval = ret.create(last,retval);
					else
						retval = ret.create(retval,last);
				}
			}
			else
			{
				// An empty list means every term cancelled, so the result is the identity: 0 for a
				// sum ("nat(n)-nat(n)" gives 0), 1 for a product ("1*1" gives 1, "-1*1" gives -1).
				retval = new Number(ret instanceof MultiplicationOperation ? 1 : 0);
			}

			// Applies the -1 factor that was dropped from the product.
			if (returnNegative)
				return new Negation(retval);
			return retval;
	}

	/**
	 * The second pass reaches nodes the first pass built without normalising them, such as the
	 * exponent 3+2 left by pow(nat(n),3)*pow(nat(n),2), which the tests expect as n^5.
	 */
	Value process(Value ret)
	{
		// applying rules
		ret = normalise(ret);
		ret = normalise(ret);

		return ret;
	}

	/**
	 * With no arguments, runs each (input, expected text) pair with calculateSize on and vm
	 * "jamaica", printing an OK or FAILED line per case and then the failure count; an OpenJML API
	 * instance parses a small class first. With an argument, it simplifies args[0] and prints the
	 * result or "fail!".
	 */
	public static void main(String args[]) throws Exception
	{
		// TEST CASES
		String testCases[] = {
			"2+2","4",
			"2-1","1",
			"2*2","4",
			"pow(2,3)","8",
			"2*(2+2)","8",
			"1+2*3","7",
			"3*3-2*2","5",
			"nat(n)*2","2*n",
			"nat(n)+3","n+3",
			"nat(x)*nat(y)","x*y",
			"pow(2,nat(n))","2^n",
			"nat(n)*2*3","6*n",
			"3*2*nat(n)","6*n",
			"3*nat(n)*2","6*n",
			"-nat(n)","-n",
			"-(nat(n))","-n",
			"-(-(nat(n)))","n",
			"-(-(nat(n))+0)","n",
			"-(-(nat(n))*1)","n",
			"-nat(n)*-nat(x)","n*x",
			"(nat(a)+nat(b))-(nat(x)+nat(y))","a+b-x-y",
			"(3*nat(n))-2","3*n-2",
			"2-(3*nat(n))","2-3*n",
			"-(3*nat(n))+2","2-3*n",
			"y*x+x","(y+1)*x",
			"3*nat(n)-(2*nat(n))-nat(n)+nat(m)","m",
			"-1*n","-n",
			"x*y+(x+1)*z","(y+z)*x+z",
			"x+x*x","(x+1)*x",
			"3*n+2*n+n+m","6*n+m",
			"(x+2)*a+(x+2)*b+(x+2)*d","(a+b+d)*(x+2)",
			"nat(n)+0","n",
			"nat(n)*1","n",
			"nat(x)*(nat(n)+0)","x*n",
			"nat(x)*(nat(n)*1)","x*n",
			"pow(nat(n),0)","1",
			"nat(n)+nat(m)-nat(m)","n",
			"nat(n)-nat(n)","0",
			"nat(n)*0","0",
			"nat(n)+nat(n)","2*n",
			"-nat(n)-nat(n)","-2*n",
			"2*nat(n)-nat(n)","n",
			"2*nat(n)+nat(n)","3*n",
			"2*nat(n)*nat(k)+nat(n)","(2*k+1)*n",
			"nat(n)*nat(n)","n^2",
			"pow(nat(n),2)*pow(nat(n),2)","n^4",
			"pow(nat(n),3)*pow(nat(n),2)","n^5",
			"pow(pow(nat(n),2),3)*pow(nat(n),2)","n^8",
			"pow(n,2)*(pow(pow(n,2),3)+n)","n^3*(n^5+1)",
			"2*nat(n)+2*nat(m)+2*nat(o)","2*(n+m+o)",
			"pow(n,2)+4*n+3","(n+4)*n+3",
			"pow(n,2)+3*n+3*k+n*k","(n+k+3)*n+3*k",
			"pow(n,nat(a-1))*n","n^a",
			"pow(n,nat(a-1))*k*n","n^a*k",
			"max([0,0])","0",
			"max([1,0])","1",
			"max([0,1])","1",
			"max([6,3])","6",
			"max([3,6])","6",
			"max([2*3+1,pow(2,3)])","8",
			"max([max([2+3,pow(2,3)]),2*3])","8",
		};

		if (args.length<=0)
		{
			{
				API api = new API();
				api.parseString("temp","class A{}");
				int success=0;
				int failed=0;
				// Cases are stored as pairs, so i steps by 2 and i+1 is the expected text.
				for (int i=0; i<testCases.length; i+=2)
				{
					String expr = testCases[i];
					// A fresh instance per case, because one parse consumes an instance's
					// tokenizer.
					String result = new JaSB(expr,".",true,"jamaica",false).start();
					String expected = testCases[i+1];
					if (!expected.equals(result))
					{
						System.out.println("[FAILED] "+expr+"\n      -> "+result+"\n      != "+expected);
						failed++;
					}
					else
					{
						System.out.println("[OK] "+expr+"\n  -> "+result);
						success++;
					}
				}
				System.out.println(failed+" failed tests of the "+(failed+success)+" tests.");
			}
		}
		else
		{
			System.out.println(new JaSB(args[0],".",true,"jamaica",false).start());
		}
	}
}
