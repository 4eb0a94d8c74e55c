package org.eclipse.core.resources;

/** Stand-in for Eclipse's IWorkspace. */
public interface IWorkspace {
	IWorkspaceRoot getRoot();
}
