package evnonor.costa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.tools.ToolProvider;

import org.junit.Test;
import org.jmlspecs.openjml.API;
import org.jmlspecs.openjml.JmlTree;

/**
 * JaSB on the command line and the JaSB paths the Costa action takes: symbolic and measured
 * sizes, and the JML expression of a stack bound. Runs in target/ with stubs/bin on PATH.
 */
public class JaSBTest
{
	private static final String NL = System.lineSeparator();

	private static String main(String... args) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			JaSB.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void builtInCases() throws Exception
	{
		String out = main();
		assertTrue(out, out.contains("[OK] nat(n)*2*3" + NL + "  -> 6*n" + NL));
		assertTrue(out, out.endsWith(NL + "0 failed tests of the 61 tests." + NL));
	}

	@Test
	public void expressionArgument() throws Exception
	{
		assertEquals("6*n" + NL, main("nat(n)*2*3"));
		assertTrue(main("nat(n)*(2").endsWith(NL + "fail!" + NL));
		// a negated product is negated once; constants folding to 1 or -1 stay
		assertEquals("-2-n" + NL, main("1-(nat(n)+3)"));
		assertEquals("-6*n" + NL, main("2*-(3*nat(n))"));
		assertEquals("-(x*y)" + NL, main("-1*-(-(nat(x)*nat(y)))"));
		assertEquals("1" + NL, main("1*1"));
	}

	/** What the costa stand-in prints for new A(), new int[n], new String[n]. */
	@Test
	public void sizes() throws Exception
	{
		File dir = Files.createTempDirectory("jasb").toFile();
		File source = new File(dir, "A.java");
		Files.writeString(source.toPath(), "public class A { }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
		// B has 40 long fields, 16 + 320 bytes: more than an exit status's 8 bits hold
		File big = new File(dir, "B.java");
		Files.writeString(big.toPath(), "public class B { long " + IntStream.range(0, 40).mapToObj(i -> "f" + i).collect(Collectors.joining(", ")) + "; }");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, big.getPath()));
		assertEquals("336", new JaSB("c(size(B,1))", dir.getPath(), true, "jamaica", false).start());
		String bound = "c(size(A,1))+c(size(primitiveType(int),1))+c(size(refType(java/lang/String),1))";

		assertEquals("size(A)+size(int)+size(Reference)", new JaSB(bound, dir.getPath(), false, "jamaica", false).start());
		// an empty object is 16 bytes on the JDK under the Jamaica stand-in; int and references 4
		assertEquals("24", new JaSB(bound, dir.getPath(), true, "jamaica", false).start());
		// the host VM measures the heap use around garbage collections, and a class it has yet to load
		// counts its loading too: Object, loaded at start, in place of A gives the same 24
		assertEquals("24", new JaSB(bound.replace("size(A,", "size(java/lang/Object,"), dir.getPath(), true, "host", false).start());
	}

	/** Stack mode: powers become Math.pow, the number leads a product, native calls count 0. */
	@Test
	public void convertToJML() throws Exception
	{
		API api = new API();
		api.parseString("temp", "class A{}");
		JmlTree.Maker maker = JmlTree.Maker.instance(api.context());
		assertEquals("3 * Math.pow(n, 2)",
				new JaSB("nat(n)*nat(n)*3+c(hashCode(x))", ".", false, "jamaica", true).convertToJML(maker).toString());
		assertEquals("Math.max(n, 2)", new JaSB("max([nat(n),2])", ".", false, "jamaica", true).convertToJML(maker).toString());
	}
}
