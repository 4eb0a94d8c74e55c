package org.eclipse.core.resources;

/** Stand-in for Eclipse's IWorkspaceRoot: the workspace folder; its sub-folders are the projects. */
public interface IWorkspaceRoot extends IResource {
	IProject getProject(String name);
}
