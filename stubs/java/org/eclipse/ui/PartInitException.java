package org.eclipse.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Stand-in for Eclipse's PartInitException: a view or editor could not be opened. */
public class PartInitException extends CoreException {
	private static final long serialVersionUID = 1L;

	public PartInitException(String message) {
		super(new Status(IStatus.ERROR, "org.eclipse.ui", message));
	}
}
