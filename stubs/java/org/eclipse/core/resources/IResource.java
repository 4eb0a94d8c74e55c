package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/** Stand-in for Eclipse's IResource: a folder of the workspace. */
public interface IResource {
	int DEPTH_INFINITE = 2;

	String getName();

	IPath getLocation();
}
