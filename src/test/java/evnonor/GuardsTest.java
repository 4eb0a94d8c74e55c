/*
 * Runs both analysis actions on a one-class project in a fresh temporary directory, and checks
 * their guards from the dialog titles Answer records and the text Launcher returns. A compile
 * error shows one error dialog and leaves the text as it was. Declining the save prompt stops the
 * action before any options dialog. Accepting it saves the file and goes on to the options dialog.
 */
package evnonor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import host.Answer;
import host.Launcher;

/**
 * The guards both actions pass before analysing (compile errors, unsaved editor), run through
 * the delegates as the host calls them.
 */
public class GuardsTest {
	private static final String LOOPS = "evnonor.zenvalio.analyse";
	private static final String COSTA = "evnonor.costa.CostaEditorActionDelegate.costa";
	private static final String SOURCE = "public class A {\n"
			+ "    public int f(int n) {\n"
			+ "        int s = 0;\n"
			+ "        for (int i = 0; i < n; i++) s++;\n"
			+ "        return s;\n"
			+ "    }\n"
			+ "}\n";

	private File file;

	@Before
	public void project() throws Exception {
		// Each test gets its own temporary directory, so a file written by one test is not seen by
		// the next; A.java sits under p/src.
		File src = new File(Files.createTempDirectory("ws").toFile(), "p/src");
		src.mkdirs();
		file = new File(src, "A.java");
		Answer.opened.clear();
	}

	@Test
	public void compileErrorShowsDialogAndAnalysesNothing() throws Exception {
		// Returning a String from the int method f makes the source fail to compile, which is what
		// trips the guard.
		String wrong = SOURCE.replace("return s;", "return \"s\";");
		for (String action : new String[] { LOOPS, COSTA }) {
			Files.writeString(file.toPath(), wrong);
			// opened is cleared for each action, so each assertion sees only the dialogs of that
			// action.
			Answer.opened.clear();
			Answer.queue(shell -> Answer.press(shell, "OK"));
			assertEquals(action, wrong, Launcher.launch(file, action, 60));
			assertEquals(action, Arrays.asList("Compilation errors"), Answer.opened);
		}
	}

	@Test
	public void declinedSaveStopsTheAction() throws Exception {
		for (String action : new String[] { LOOPS, COSTA }) {
			Files.writeString(file.toPath(), SOURCE);
			Answer.opened.clear();
			Answer.queue(shell -> Answer.press(shell, "No"));
			// The "//\n" passed to launch is in the returned text but not on disk after No, so the
			// edit stays unsaved and no options dialog opens.
			assertEquals(action, "//\n" + SOURCE, Launcher.launch(file, action, 0, "//\n"));
			assertEquals(action, Arrays.asList("Save A.java"), Answer.opened);
			assertEquals(action, SOURCE, Files.readString(file.toPath()));
		}
	}

	@Test
	public void acceptedSaveWritesTheFileAndGoesOn() throws Exception {
		// The options dialog has a different title for each action, so each action id is paired
		// with its expected title.
		String[][] runs = { { LOOPS, "ResAna options" }, { COSTA, "Costa options" } };
		for (String[] run : runs) {
			Files.writeString(file.toPath(), SOURCE);
			Answer.opened.clear();
			Answer.queue(shell -> Answer.press(shell, "Yes"));
			// the options dialog gets no answer: it is closed, which cancels the analysis
			assertEquals(run[0], "//\n" + SOURCE, Launcher.launch(file, run[0], 0, "//\n"));
			assertEquals(run[0], Arrays.asList("Save A.java", run[1]), Answer.opened);
			assertEquals(run[0], "//\n" + SOURCE, Files.readString(file.toPath()));
		}
	}
}
