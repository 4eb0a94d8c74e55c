package org.eclipse.ui;

/** Stand-in for Eclipse's IEditorPart: an editor of the workbench window. */
public interface IEditorPart {
}
