package org.eclipse.jdt.core;

import org.eclipse.core.runtime.IPath;

/** Stand-in for JDT's IClasspathEntry: kind and workspace-relative path of a class path entry. */
public interface IClasspathEntry {
	int CPE_SOURCE = 3;

	int getEntryKind();

	IPath getPath();
}
