package host;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Eclipse host's part: runs one editor action of plugin.xml on a file of a
 * project folder <ws>/<project>/src/..., as Eclipse does when the user starts it from the Java
 * editor, and prints the editor's text afterwards.
 * Usage: Launcher <file.java> <action id> [caret offset [text typed at the caret before the action]]
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		int caret = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		System.out.print(launch(new File(args[0]), args[1], caret, args.length > 3 ? args[3] : null));
		System.out.flush();
		System.exit(0);
	}

	public static String launch(File file, String actionId, int caret) throws Exception {
		return launch(file, actionId, caret, null);
	}

	/** As launch(file, actionId, caret), with the text typed into the editor first (then it is dirty). */
	public static String launch(File file, String actionId, int caret, String typed) throws Exception {
		file = file.getAbsoluteFile();
		File project = file.getParentFile();
		while (!project.getName().equals("src"))
			project = project.getParentFile();
		project = project.getParentFile();
		System.setProperty("osgi.instance.area", project.getParent());

		// The delegate that plugin.xml names for the action.
		File dir = new File("").getAbsoluteFile();
		while (!new File(dir, "plugin.xml").exists())
			dir = dir.getParentFile();
		NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, "plugin.xml")).getElementsByTagName("action");
		String delegateClass = null;
		for (int i = 0; i < actions.getLength(); i++)
			if (((Element) actions.item(i)).getAttribute("id").equals(actionId))
				delegateClass = ((Element) actions.item(i)).getAttribute("class");
		if (delegateClass == null)
			throw new IllegalArgumentException("No action " + actionId + " in plugin.xml");
		IEditorActionDelegate delegate = (IEditorActionDelegate) Class.forName(delegateClass).getDeclaredConstructor().newInstance();

		final Display display = Display.getDefault();
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ResourcesPlugin.getWorkspace().getRoot().getProject(project.getName()).build(6, null); // FULL_BUILD
		JavaEditor editor = new JavaEditor(shell, file);
		shell.open();
		if (typed != null)
			editor.getViewer().getDocument().replace(caret, 0, typed);
		editor.getViewer().setSelectedRange(caret, 0);

		Action action = new Action() { };
		action.setId(actionId);
		delegate.setActiveEditor(action, editor);
		delegate.selectionChanged(action, new TextSelection(editor.getViewer().getDocument(), caret, 0));
		delegate.run(action);

		// The SWT loop runs until no job is left; a timer wakes it to look.
		display.timerExec(100, new Runnable() {
			public void run() {
				if (!Job.getJobManager().isIdle())
					display.timerExec(100, this);
			}
		});
		while (!Job.getJobManager().isIdle())
			if (!display.readAndDispatch())
				display.sleep();
		String text = editor.getViewer().getDocument().get();
		editor.dispose();
		return text;
	}
}
