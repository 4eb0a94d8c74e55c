package org.eclipse.jdt.core;

import org.eclipse.core.resources.IProject;

/** Stand-in for JDT's IJavaProject: a project with its source folder src/ as its class path. */
public interface IJavaProject extends IJavaElement {
	IProject getProject();

	IClasspathEntry[] getResolvedClasspath(boolean ignoreUnresolvedEntry) throws JavaModelException;
}
