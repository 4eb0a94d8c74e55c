package evnonor;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Console and dialog helpers shared by the actions.
 */
public class ConsoleMessager {

	/**
	 * Returns the console of that name, created and added to the console manager if missing.
	 */
	public static MessageConsole findConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : manager.getConsoles())
			if (name.equals(console.getName()))
				return (MessageConsole) console;
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}

	/**
	 * Tells the user that the project has compile errors, so nothing is analysed.
	 */
	public static void compilationErrorDialog(Shell shell) {
		MessageDialog.openError(shell, "Compilation errors",
				"The project has compilation errors. Fix them and run the analysis again.");
	}

	/**
	 * Prints the items, each followed by the separator, and ends the line.
	 */
	public static void printCollectionToConsole(MessageConsoleStream stream, Collection<String> items, char separator) {
		StringBuilder text = new StringBuilder();
		for (String item : items)
			text.append(item).append(separator);
		stream.println(text.toString());
	}
}
