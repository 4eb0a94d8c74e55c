package org.eclipse.jdt.core;

/** Stand-in for JDT's IJavaElement: an element of the Java model. */
public interface IJavaElement {
	String getElementName();

	IJavaProject getJavaProject();
}
