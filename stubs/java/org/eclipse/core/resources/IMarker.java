package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

/** Stand-in for Eclipse's IMarker: a problem found by the build, with its attributes. */
public interface IMarker {
	String SEVERITY = "severity";
	String MESSAGE = "message";
	int SEVERITY_WARNING = 1;
	int SEVERITY_ERROR = 2;

	Object getAttribute(String attributeName) throws CoreException;
}
