package org.eclipse.jdt.core;

import org.eclipse.core.runtime.CoreException;

/** Stand-in for JDT's JavaModelException: a failure of the Java model. */
public class JavaModelException extends CoreException {
	private static final long serialVersionUID = 1L;

	public JavaModelException(CoreException exception) {
		super(exception.getStatus());
	}
}
