package org.eclipse.ui.console;

/** Stand-in for Eclipse's IConsoleConstants: the console view's id. */
public interface IConsoleConstants {
	String ID_CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";
}
