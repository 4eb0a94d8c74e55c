package evnonor.costa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

import host.Answer;
import host.Launcher;

/** The Costa action run through the host launcher on a project in a temporary workspace. */
public class CostaActionTest
{
	private static final String SOURCE = "package demo;\n\npublic class Shapes {\n"
			+ "    public Object one() {\n        return new Shapes();\n    }\n\n"
			+ "    public int[] two(int n) {\n        return new int[n];\n    }\n\n"
			+ "    static class Inner {\n        int three() {\n            return 3;\n        }\n    }\n}\n";

	private File file;

	@Before
	public void workspace() throws Exception
	{
		file = new File(Files.createTempDirectory("costa").toFile(), "p/src/demo/Shapes.java");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), SOURCE);
	}

	private String run(Consumer<Shell> answer) throws Exception
	{
		Answer.queue(answer);
		String text = Launcher.launch(file, "evnonor.costa.CostaEditorActionDelegate.costa", SOURCE.indexOf("class"));
		Files.writeString(file.toPath(), text);
		return text;
	}

	/** Costa, simple and concrete bound above each method; three() is not in Shapes' bytecode. */
	@Test
	public void heapBounds() throws Exception
	{
		String text = run(shell -> {
			Answer.press(shell, "Costa heap bound");
			Answer.press(shell, "Concrete heap bound");
			Answer.press(shell, "Do analysis");
		});
		assertTrue(text, text.contains("    //# costaHeapBound c(size(demo/Shapes,1))\n    //# simpleHeapBound size(demo.Shapes)\n"
				+ "    //# concreteHeapBound 16\n    public Object one()"));
		assertTrue(text, text.contains("    }\n\n    //# costaHeapBound c(size(primitiveType(int),1))\n    //# simpleHeapBound size(int)\n"
				+ "    //# concreteHeapBound 4\n    public int[] two("));
		assertTrue(text, text.contains("        //# costaHeapBound fail!\n        //# simpleHeapBound fail!\n"
				+ "        //# concreteHeapBound fail!\n        int three()"));

		// a second run (host VM) replaces the lines; one() now allocates an Object, loaded at start, as the
		// host VM counts the loading of a class it has yet to load
		Files.writeString(file.toPath(), text.replace("new Shapes()", "new Object()"));
		text = run(shell -> {
			Answer.press(shell, "Costa heap bound");
			Answer.press(shell, "Concrete heap bound");
			Answer.choose(shell, "host");
			Answer.press(shell, "Do analysis");
		});
		assertEquals(text, 9, text.split("//#", -1).length - 1);
		assertTrue(text, text.contains("    //# concreteHeapBound 16\n    public Object one()"));
	}

	/** Stack mode writes measured_by (the number of calls) and updates an existing one, in a block or in line comments. */
	@Test
	public void stackBounds() throws Exception
	{
		Files.writeString(file.toPath(), SOURCE.replace("    public Object one", "    /*@ measured_by 7;\n      @*/\n    public Object one")
				.replace("    public int[] two", "    //@ measured_by 5;\n    public int[] two"));
		String text = run(shell -> {
			Answer.choose(shell, "stack");
			Answer.press(shell, "Do analysis");
		});
		assertTrue(text, text.matches("(?s).*/\\*@\\s*measured_by 1;\\s*@\\*/\n    public Object one\\(\\).*"));
		assertTrue(text, text.matches("(?s).*return new Shapes\\(\\);\n    }\n\n    /\\*@\\s*measured_by 0;\\s*@\\*/\n    public int\\[\\] two\\(.*"));
		assertFalse(text, text.contains("measured_by 7") || text.contains("measured_by 5"));
	}

	/** Deselect All and one method analyses only that one; cancel analyses nothing. */
	@Test
	public void chosenMethods() throws Exception
	{
		Consumer<Shell> onlyTwo = shell -> {
			Answer.press(shell, "Deselect All");
			Answer.press(shell, "+ two(I)[I");
			Answer.press(shell, "Do analysis");
		};
		String text = run(onlyTwo);
		assertEquals(text, 1, text.split("//#", -1).length - 1);
		assertTrue(text, text.contains("    //# simpleHeapBound size(int)\n    public int[] two("));
		assertEquals(text, run(shell -> Answer.press(shell, "cancel")));

		// a document with CRLF line breaks keeps them, in the new line too
		Files.writeString(file.toPath(), SOURCE.replace("\n", "\r\n"));
		assertEquals(SOURCE.replace("    public int[] two", "    //# simpleHeapBound size(int)\n    public int[] two").replace("\n", "\r\n"), run(onlyTwo));
	}

	/** The user switches to another editor while the job runs; the bounds still go into the analysed file. */
	@Test
	public void editsStayInTheAnalysedEditor() throws Exception
	{
		File otherFile = new File(file.getParentFile(), "Shape2.java");
		Files.writeString(otherFile.toPath(), SOURCE.replace("Shapes", "Shape2"));
		System.setProperty("osgi.instance.area", file.getParentFile().getParentFile().getParentFile().getParent());
		ResourcesPlugin.getWorkspace().getRoot().getProject("p").build(6, null); // FULL_BUILD
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		JavaEditor analysed = new JavaEditor(shell, file), other = new JavaEditor(shell, otherFile);
		Action action = new Action() { };
		action.setId("evnonor.costa.CostaEditorActionDelegate.costa");
		CostaEditorActionDelegate delegate = new CostaEditorActionDelegate();
		delegate.setActiveEditor(action, analysed);
		delegate.selectionChanged(action, new TextSelection(analysed.getViewer().getDocument(), SOURCE.indexOf("class"), 0));
		Answer.queue(dialog -> Answer.press(dialog, "Do analysis"));
		delegate.run(action);
		delegate.setActiveEditor(action, other);
		while (!Job.getJobManager().isIdle())
			if (!shell.getDisplay().readAndDispatch())
				Thread.sleep(10);
		assertEquals(SOURCE.replace("Shapes", "Shape2"), other.getViewer().getDocument().get());
		assertEquals(analysed.getViewer().getDocument().get(), 3, analysed.getViewer().getDocument().get().split("//# simpleHeapBound", -1).length - 1);
		analysed.dispose();
		other.dispose();
	}
}
