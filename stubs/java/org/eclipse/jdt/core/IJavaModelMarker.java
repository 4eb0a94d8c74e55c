package org.eclipse.jdt.core;

/** Stand-in for JDT's IJavaModelMarker: the marker type of Java problems. */
public interface IJavaModelMarker {
	String JAVA_MODEL_PROBLEM_MARKER = "org.eclipse.jdt.core.problem";
}
