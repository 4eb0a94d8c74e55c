package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/** Stand-in for Eclipse's IEditorActionDelegate: what the host calls on an editor action of a plug-in. */
public interface IEditorActionDelegate {
	void run(IAction action);

	void selectionChanged(IAction action, ISelection selection);

	void setActiveEditor(IAction action, IEditorPart targetEditor);
}
