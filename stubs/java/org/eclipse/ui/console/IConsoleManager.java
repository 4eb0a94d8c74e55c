package org.eclipse.ui.console;

/** Stand-in for Eclipse's IConsoleManager: the registered consoles. */
public interface IConsoleManager {
	IConsole[] getConsoles();

	void addConsoles(IConsole[] consoles);
}
