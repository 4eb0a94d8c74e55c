package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Stand-in for Eclipse's IProject: a workspace folder whose src/ is built into bin/. */
public interface IProject extends IResource {
	/** The problems of the last build (all markers here are Java problem markers). */
	IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) throws CoreException;

	/** Compiles src/ into bin/ and replaces the project's markers by the compiler's problems. */
	void build(int kind, IProgressMonitor monitor);
}
