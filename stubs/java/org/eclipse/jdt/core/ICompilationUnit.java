package org.eclipse.jdt.core;

/** Stand-in for JDT's ICompilationUnit: a Java source file, read from its editor's current text. */
public interface ICompilationUnit extends IJavaElement {
	/** The top-level and member types, in source order (no local or anonymous types). */
	IType[] getAllTypes() throws JavaModelException;

	IPackageDeclaration[] getPackageDeclarations() throws JavaModelException;
}
