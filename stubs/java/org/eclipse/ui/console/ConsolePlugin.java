package org.eclipse.ui.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Eclipse's ConsolePlugin: holds the console manager, a plain list of consoles. */
public class ConsolePlugin {
	private static final ConsolePlugin DEFAULT = new ConsolePlugin();

	private final List<IConsole> consoles = new ArrayList<IConsole>();

	private final IConsoleManager manager = new IConsoleManager() {
		public synchronized IConsole[] getConsoles() {
			return consoles.toArray(new IConsole[0]);
		}

		// A console added twice is listed twice; Eclipse ignores consoles already registered.
		public synchronized void addConsoles(IConsole[] added) {
			Collections.addAll(consoles, added);
		}
	};

	public static ConsolePlugin getDefault() {
		return DEFAULT;
	}

	public IConsoleManager getConsoleManager() {
		return manager;
	}
}
