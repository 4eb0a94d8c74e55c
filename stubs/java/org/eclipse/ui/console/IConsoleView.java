package org.eclipse.ui.console;

import org.eclipse.ui.IViewPart;

/** Stand-in for Eclipse's IConsoleView: the view that shows a console. */
public interface IConsoleView extends IViewPart {
	void display(IConsole console);
}
