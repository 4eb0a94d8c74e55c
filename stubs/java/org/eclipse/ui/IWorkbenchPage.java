package org.eclipse.ui;

/** Stand-in for Eclipse's IWorkbenchPage: shows views by id. */
public interface IWorkbenchPage {
	IViewPart showView(String viewId) throws PartInitException;
}
