package org.eclipse.ui.console;

/** Stand-in for Eclipse's IConsole: a named console. */
public interface IConsole {
	String getName();
}
