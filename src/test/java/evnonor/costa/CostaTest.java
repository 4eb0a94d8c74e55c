package evnonor.costa;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import evnonor.Method;

/** Costa.parse: which line of the analyzer's output becomes the bound. */
public class CostaTest
{
	private static final String KEY = "a/b/C_m(I)V";
	private static final List<String> OUTPUT = Arrays.asList("Upper Bound for '" + KEY + "':",
			"c(size(a/b/C,1))*nat(n) heap", "Ranking function: nat(n)");

	private static String parse(boolean stack, List<String> output) throws Exception
	{
		return new Costa(".", "a/b/C", new LinkedList<Method>(), stack).parse(output, KEY);
	}

	/** The line after the method's header without its last word; in stack mode a ranking function after it. */
	@Test
	public void bound() throws Exception
	{
		assertEquals("c(size(a/b/C,1))*nat(n)", parse(false, OUTPUT));
		assertEquals("nat(n)", parse(true, OUTPUT));
		assertEquals("c(size(a/b/C,1))*nat(n)", parse(true, OUTPUT.subList(0, 2)));
	}

	@Test
	public void noMatch() throws Exception
	{
		assertEquals("fail!", parse(false, Arrays.asList("Error: method m(I)V not found in a/b/C")));
		assertEquals("fail!", parse(true, Arrays.asList("Upper Bound for 'a/b/C_n(I)V':", "0 ncalls")));
	}
}
