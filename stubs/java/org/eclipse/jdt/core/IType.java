package org.eclipse.jdt.core;

/** Stand-in for JDT's IType: a class, interface, enum or record of a compilation unit. */
public interface IType extends IJavaElement {
	/** Methods and constructors in source order. */
	IMethod[] getMethods() throws JavaModelException;

	/** {{package, type name}} of the type a simple name means here, or null when none is found. */
	String[][] resolveType(String typeName) throws JavaModelException;
}
