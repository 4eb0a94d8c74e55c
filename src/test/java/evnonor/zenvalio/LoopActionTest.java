/*
 * Runs the single-loop and all-loops actions on a source with two classes and four loops, answers
 * the options dialog through Answer, and compares the returned text with SOURCE. The cursor test
 * expects exact annotations on count's for loop and an ensures block on count. The all-loops test
 * expects decreases clauses on three loops and no other change to the text. Cancelling leaves the
 * text unchanged.
 */
package evnonor.zenvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import host.Answer;
import host.Launcher;

/** The loop actions run through the host launcher on a project in a temporary workspace. */
public class LoopActionTest {
	/**
	 * The loop in skip has a boolean in its condition and is expected to get no clause; B's do
	 * loop counts j down and its while loop steps j up by two.
	 */
	private static final String SOURCE = "public class A {\n"
			+ "    public int count(int n) {\n"
			+ "        int s = 0;\n"
			+ "        for (int i = 0; i < n; i++) {\n"
			+ "            s++;\n"
			+ "        }\n"
			+ "        return s;\n"
			+ "    }\n"
			+ "    public int skip(int n, boolean go) {\n"
			+ "        int i = 0;\n"
			+ "        while (go && i < n) {\n"
			+ "            i++;\n"
			+ "        }\n"
			+ "        return i;\n"
			+ "    }\n"
			+ "}\n"
			+ "class B {\n"
			+ "    int down(int m) {\n"
			+ "        int j = m;\n"
			+ "        do {\n"
			+ "            j--;\n"
			+ "        } while (j > 0);\n"
			+ "        while (j < m) {\n"
			+ "            j += 2;\n"
			+ "        }\n"
			+ "        return j;\n"
			+ "    }\n"
			+ "}\n";

	private File file;

	@Before
	public void workspace() throws Exception {
		file = new File(Files.createTempDirectory("loops").toFile(), "p/src/A.java");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), SOURCE);
		Answer.opened.clear();
	}

	/** The loop at the cursor gets its bound, the method its ensures; Ok with the dialog's defaults. */
	@Test
	public void analyseLoopAtCursor() throws Exception {
		Answer.queue(shell -> Answer.press(shell, "Ok"));
		// The offset of "s++" puts the cursor inside count's loop body, so only that loop is
		// analysed.
		String text = Launcher.launch(file, "evnonor.zenvalio.analyse", SOURCE.indexOf("s++"));
		assertEquals(SOURCE.replace("    public int count", "    /*@\n    ensures true;\n     */\n    public int count")
				.replace("        for (", "        //@ assignable i;\n        //@ assignable n;\n        //@ loop_invariant true;\n"
						+ "        //@ decreases n - i;\n        for ("), text);
		assertEquals(Arrays.asList("ResAna options"), Answer.opened);
	}

	/** Every loop of both classes, except the one with a boolean; the rest of the text stays. */
	@Test
	public void analyseAllLoops() throws Exception {
		Answer.queue(shell -> Answer.press(shell, "Ok"));
		String text = Launcher.launch(file, "evnonor.zenvalio.analyseAll", 0);
		// For j += 2 the bound rounds up, e.g. j = 0 and m = 3 runs with j at 0 and 2, two
		// iterations, and (1 + 3 - 0) / 2 is 2.
		assertTrue(text, text.contains("        //@ decreases n - i;\n        for (")
				&& text.contains("        //@ decreases j;\n        do {")
				&& text.contains("        //@ decreases (1 + m - j) / 2;\n        while (j < m)"));
		// Exactly three clauses means skip's loop got none.
		assertEquals(3, text.split("decreases", -1).length - 1);
		String[] lines = text.split("\n");
		StringBuilder rest = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().equals("/*@"))
				while (!lines[i].trim().equals("*/"))
					i++;
			else if (!lines[i].trim().startsWith("//@"))
				rest.append(lines[i]).append('\n');
		}
		assertEquals(SOURCE, rest.toString());
	}

	/** Cancel in the options dialog changes nothing. */
	@Test
	public void cancelChangesNothing() throws Exception {
		Answer.queue(shell -> Answer.press(shell, "Cancel"));
		assertEquals(SOURCE, Launcher.launch(file, "evnonor.zenvalio.analyseAll", 0));
		assertEquals(Arrays.asList("ResAna options"), Answer.opened);
	}
}
