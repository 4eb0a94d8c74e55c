package org.eclipse.jdt.internal.ui.actions;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.text.ITextSelection;

/**
 * Stand-in for JDT's SelectionConverter: the editor's compilation unit. The enclosing element of a
 * selection is the compilation unit itself (callers here only ask it for its project).
 */
public class SelectionConverter {
	public static ICompilationUnit getInputAsCompilationUnit(JavaEditor editor) {
		return editor.getInputJavaElement();
	}

	public static IJavaElement resolveEnclosingElement(JavaEditor editor, ITextSelection selection) throws JavaModelException {
		return editor.getInputJavaElement();
	}
}
