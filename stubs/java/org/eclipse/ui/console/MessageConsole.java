package org.eclipse.ui.console;

import org.eclipse.jface.resource.ImageDescriptor;

/** Stand-in for Eclipse's MessageConsole: a named console whose streams write to standard output. */
public class MessageConsole implements IConsole {
	private final String name;

	public MessageConsole(String name, ImageDescriptor imageDescriptor) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public MessageConsoleStream newMessageStream() {
		return new MessageConsoleStream(this);
	}
}
