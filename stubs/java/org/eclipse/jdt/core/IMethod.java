package org.eclipse.jdt.core;

/** Stand-in for JDT's IMethod: types as unresolved type signatures ("I", "[I", "QString;"). */
public interface IMethod extends IJavaElement {
	String getReturnType() throws JavaModelException;

	String[] getParameterTypes();

	int getFlags() throws JavaModelException;

	ISourceRange getNameRange() throws JavaModelException;
}
