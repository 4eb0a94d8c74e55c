package org.eclipse.jdt.internal.ui.javaeditor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.core.JavaModel;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;

/**
 * Stand-in for JDT's Java editor: a JFace SourceViewer (with an annotation model and a range
 * indicator) showing one file of a workspace project. It is dirty while its text differs from the
 * last saved text; saving writes the file and builds the project, like Eclipse's auto-build.
 */
public class JavaEditor implements IEditorPart {
	private final File file;
	private final SourceViewer viewer;
	private final ICompilationUnit unit;
	private String saved;

	public JavaEditor(Composite parent, File file) throws IOException {
		this.file = file;
		saved = Files.readString(file.toPath());
		viewer = new SourceViewer(parent, null, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setRangeIndicator(new Annotation(false));
		viewer.setDocument(new Document(saved), new AnnotationModel());
		viewer.setRangeIndication(0, saved.length(), false);
		unit = JavaModel.createCompilationUnit(file, viewer.getDocument());
		parent.layout();
	}

	public boolean isDirty() {
		return !viewer.getDocument().get().equals(saved);
	}

	public String getTitle() {
		return file.getName();
	}

	public void doSave(IProgressMonitor progressMonitor) {
		String text = viewer.getDocument().get();
		try {
			Files.writeString(file.toPath(), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		saved = text;
		unit.getJavaProject().getProject().build(10, progressMonitor); // IncrementalProjectBuilder.INCREMENTAL_BUILD
	}

	public ISourceViewer getViewer() {
		return viewer;
	}

	/** The compilation unit of the file, read from this editor's document. */
	public ICompilationUnit getInputJavaElement() {
		return unit;
	}

	public void dispose() {
		viewer.getControl().dispose();
	}
}
