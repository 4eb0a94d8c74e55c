package org.eclipse.ui;

/** Stand-in for Eclipse's IViewPart: a view of the workbench window. */
public interface IViewPart {
}
