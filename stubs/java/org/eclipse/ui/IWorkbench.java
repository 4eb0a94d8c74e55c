package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbench: it has one window. */
public interface IWorkbench {
	IWorkbenchWindow getActiveWorkbenchWindow();
}
