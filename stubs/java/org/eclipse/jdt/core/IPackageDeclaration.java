package org.eclipse.jdt.core;

/** Stand-in for JDT's IPackageDeclaration: its element name is the package name. */
public interface IPackageDeclaration extends IJavaElement {
}
