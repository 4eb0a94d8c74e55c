package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for Eclipse's IWorkbenchWindow: the Shell holding the editor, and its page. */
public interface IWorkbenchWindow {
	Shell getShell();

	IWorkbenchPage getActivePage();
}
