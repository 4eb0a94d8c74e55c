package evnonor.costa;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;

import java.io.IOException;
import java.util.LinkedList;

import zenvalio.parsetree.MethodScanner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.jmlspecs.openjml.API;
import org.jmlspecs.openjml.JmlToken;
import org.jmlspecs.openjml.JmlTree;

import evnonor.ConsoleMessager;
import evnonor.Method;
import evnonor.ProjectInformation;

/**
 * Editor action that runs Costa on the chosen methods of the open file and writes the results into
 * the editor. Results go in as //# heap bound comments or as a JML measured_by clause.
 */
public class CostaEditorActionDelegate implements IEditorActionDelegate {
	private static final String COSTA_ID = "evnonor.costa.CostaEditorActionDelegate.costa";
	/**
	 * Stores information about the java project and class file currently open.
	 */
	private ProjectInformation projectInf = new ProjectInformation();

	private JmlTree.Maker maker;

	/**
	 * Constructs the delegate.
	 */
	public CostaEditorActionDelegate() {
		try {
			API api = new API();

			// Parse a dummy class so that the context is initialized for the tree maker
			api.parseString("temp", "class A{}");

			// The maker is tied to this API's context and is reused for every JaSB conversion. If
			// construction throws, maker stays null.
			this.maker = JmlTree.Maker.instance(api.context());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run(IAction action) {
		if (action.getId().equals(COSTA_ID)) {
			Display display = Display.getCurrent();

			// Nothing runs when saving fails. With compile errors, only the error dialog is shown.
			if (projectInf.save(display.getActiveShell())) {
				if (projectInf.errors()) {
					ConsoleMessager.compilationErrorDialog(display.getActiveShell());
				} else {
					ICompilationUnit currentFile = projectInf.getCurrentFile();
					// This blocks until the options dialog closes. Cancelling still returns
					// options, with no methods selected.
					CostaOptions options = getCostaOptions(currentFile);
					CostaJob job = new CostaJob(display, options, currentFile);
					job.schedule();
				}
			}
		}
	}

	/**
	 * Background job that analyses one method per loop pass. Every document edit is handed to the
	 * UI thread and goes into the viewer of the editor the job was started from, even when another
	 * editor has become active since.
	 */
	private class CostaJob extends Job {
		private final Display display;
		private final CostaOptions options;
		private final ICompilationUnit currentFile;
		private final ISourceViewer viewer;

		public CostaJob(Display display, CostaOptions options, ICompilationUnit currentFile) {
			super("Running Costa and JaSB");
			this.display = display;
			this.options = options;
			this.currentFile = currentFile;
			this.viewer = projectInf.getViewer();
		}

		@Override
		public IStatus run(IProgressMonitor monitor) {
			String classDeclaration = ProjectInformation.getClassDeclaration(currentFile);
			final IJavaProject project = projectInf.getProject();
			final String classpath = ProjectInformation.getClassPath(project);
			Costa costa;
			try {
				costa = new Costa(classpath, classDeclaration, new LinkedList<Method>(options.methods), options.measuredBy);
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure ends the job with an exception instead of a status.
				throw new IllegalStateException(e);
			}

			monitor.beginTask("Running Costa", options.methods.size());

			while (costa.hasNext()) {
				final Method method = costa.getNextMethod();
				
				String result;
				try {
					result = costa.next();
				} catch (Exception e) {
					// A failed analysis still goes through JaSB and is written into the source as
					// this text.
					result = "fail!";
				}
				
				if (options.measuredBy) {
					JaSB jasb = new JaSB(result, classpath, false, options.vm, true);
					final JCTree.JCExpression measureBy = jasb.convertToJML(maker);
					
					// Replace the measured_by clause of the method in the current file
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							// syncExec holds the job until this edit finishes, so the next method
							// is looked up in the updated document. The highlighted range is saved
							// here and set again after the whole document is replaced.
							IRegion region = viewer.getRangeIndication();
							replaceMeasuredBy(viewer, method.getMethod(), measureBy, null);
							viewer.setRangeIndication(region.getOffset(), region.getLength(), true);
						}
					});
				} else {
					// Slot 0 is the Costa bound, 1 the simple one and 2 the concrete one.
					// Unselected slots stay null and are never written.
					final String[] bounds = new String[3];
					if(options.costaBound)
						bounds[0] = result;
					
					if (options.simpleBound) {
						JaSB jasb = new JaSB(result, classpath, false, options.vm, false);
						bounds[1] = jasb.start();
					}
					
					if (options.concreteBound) {
						JaSB jasb = new JaSB(result, classpath, true, options.vm, false);
						bounds[2] = jasb.start();
					}
					
					// Replace the //# heap bound comments of the method in the current file
					display.syncExec(new Runnable() {
						@Override
						public void run() {
							IRegion region = viewer.getRangeIndication();

							if(CostaJob.this.options.costaBound)
								replaceComment(viewer, method.getMethod(), "costaHeapBound", bounds[0]);
							if(CostaJob.this.options.simpleBound)
								replaceComment(viewer, method.getMethod(), "simpleHeapBound", bounds[1]);
							if(CostaJob.this.options.concreteBound)
								replaceComment(viewer, method.getMethod(), "concreteHeapBound", bounds[2]);
							
							viewer.setRangeIndication(region.getOffset(), region.getLength(), true);
						}
					});
				}
				
				monitor.worked(1);
			}
			
			monitor.done();
			
			return Status.OK_STATUS;
		}
	}

	/**
	 * Shows the options dialog of Costa and JaSB.
	 */
	private CostaOptions getCostaOptions(ICompilationUnit currentFile) {
		Shell sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		CostaOptionsDialog costaDialog = new CostaOptionsDialog(sh);

		return costaDialog.createWindow(ProjectInformation.getMethods(currentFile));
	}

	public void selectionChanged(IAction action, ISelection selection) {
		projectInf.changeSelection(selection);
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof JavaEditor) {
			projectInf.setActiveEditor((JavaEditor) targetEditor);
		}
	}

	/**
	 * Updates (or adds) a comment with the provided name and value in the viewer's document.
	 */
	private boolean replaceComment(ISourceViewer viewer, IMethod method, String name, String value) {
		// Returns false on any exception, such as an empty prefix before the method name.
		try {
			// Lines are split at any line break and joined again with the document's own.
			String seperator = TextUtilities.getDefaultLineDelimiter(viewer.getDocument());

			String source = viewer.getDocument().get();
			int methodPos = method.getNameRange().getOffset();

			// Find preceding //# comments
			int lineBeforeMethod = source.lastIndexOf("\n", methodPos);
			// lines holds everything above the line that contains the method name.
			String[] lines = source.substring(0, lineBeforeMethod).replace("\r", "").split("\n", -1);

			String indent = source.substring(lineBeforeMethod + 1, methodPos);
			// Keeps only the indentation. Example: "    public void " is 16 chars and 11 trimmed,
			// so 16 - 11 - 1 = 4 spaces. The -1 assumes exactly one space before the name.
			indent = indent.substring(0, indent.length() - indent.trim().length() - 1);

			boolean done = false;

			// Look for the target comment
			for (int i = lines.length - 1; i >= 0; i--) {
				String line = lines[i].trim();

				// If the line starts with "//#" and the next token is the target name it is the correct line to replace
				if (!line.startsWith("//#")) {
					// Only the unbroken //# block directly above the method is searched. Any other
					// line ends it.
					break;
				} else {
					line = line.substring(3).trim();
				}
				// Matching is by prefix, and every matching line in the block is rewritten, not
				// just the nearest.
				if (line.startsWith(name)) {
					line = indent + "//# " + name + " " + value;
					done = true;
					lines[i] = line;
				}
			}

			// Reconstruct the lines
			String result = "";
			for (String line : lines) {
				result += line + seperator;
			}

			// Add the line in the correct position if the target was not found
			if (!done) {
				// When nothing matched, the new line goes directly above the method's line, below
				// any existing //# lines.
				result += indent + "//# " + name + " " + value + seperator;
			}

			// Add the rest of the source code
			source = result + source.substring(lineBeforeMethod + 1);

			// Update the document
			IDocument document = viewer.getDocument();
			document.set(source);

			// Wait until the method index has updated
			int newMethodPos = method.getNameRange().getOffset();

			// Polls up to 1000 times, 1 ms apart, until the method's name offset moves. An edit
			// that leaves the offset unchanged waits the full time, and the result is true either
			// way.
			for (int tries = 1000; tries-- > 0;) {
				if(newMethodPos != methodPos)
					break;
				
				Thread.sleep(1);
				newMethodPos = method.getNameRange().getOffset();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reparses the whole document and matches the method whose declaration position equals the
	 * editor's name offset. Returns false when there is no match or on any exception.
	 */
	private boolean replaceMeasuredBy(ISourceViewer viewer, IMethod method, JCTree.JCExpression expression, JCTree.JCExpression predicate) {
		try {
			String source = viewer.getDocument().get();
			if (method == null) {
				System.err.println("Method is null");
				return false;
			}
			
			int methodPos = method.getNameRange().getOffset();
			
			// Parse the method to JML to get the correct doc comment position and add the @MeasuredBy annotation 
			API api = new API();
			JmlTree.JmlCompilationUnit compUnit = api.parseString("jml", source);
			JmlTree.JmlMethodDecl jmlMethod = null;
			
			for (JmlTree.JmlMethodDecl tempMethod : MethodScanner.getMethods(compUnit)) {
				if(tempMethod.pos == methodPos)
					jmlMethod = tempMethod;
			}
			
			if(jmlMethod == null) {
				System.err.println("Method not found in JML parser");
				return false;
			}
			
			int specStart = -1;
			int specEnd = -1;
			
			if(jmlMethod.cases != null){
				specStart = source.lastIndexOf("/*@", jmlMethod.cases.pos);
					
				if(specStart != -1)
					specEnd = source.indexOf("*/", specStart) + 2;
				// A spec in //@ line comments runs from its first comment to the end of the last one
				// before the method.
				int lineSpecStart = source.lastIndexOf("//@", jmlMethod.cases.pos);
				if(lineSpecStart > specStart){
					specStart = lineSpecStart;
					specEnd = source.indexOf("\n", source.lastIndexOf("//@", jmlMethod.pos));
				}
			}
					
			// Search for preexisting measuredBy clause
			JmlTree.JmlMethodClauseConditional measuredByClause = MeasureByScanner.findMeasuredBy(jmlMethod);
					
			// If no clause exists, a new one is built into the first spec case, creating each
			// missing level. Otherwise the existing clause is overwritten, so a null predicate
			// clears its condition.
			if(measuredByClause == null){
				// Create the new MeasuredBy clause
				JmlTree.Maker maker = JmlTree.Maker.instance(api.context());

				measuredByClause = maker.JmlMethodClauseConditional(JmlToken.MEASURED_BY, expression, predicate);
						
				// Insert the measuredBy clause to the method
				if(jmlMethod.cases == null)
					jmlMethod.cases = maker.JmlMethodSpecs(null);
						
				// List.of(null) is a one-element list holding null, which the checks below fill
				// in.
				if(jmlMethod.cases.cases == null)
					jmlMethod.cases.cases = List.of(null);
					
				if(jmlMethod.cases.cases.head == null){
					List<JmlTree.JmlMethodClause> list = List.of(null);
					jmlMethod.cases.cases.head = maker.JmlSpecificationCase(maker.Modifiers(0), false, null, null, list);
				}
					
				if(jmlMethod.cases.cases.head.clauses == null)
					jmlMethod.cases.cases.head.clauses = List.of(null);
					
				if(jmlMethod.cases.cases.head.clauses.head == null)
					jmlMethod.cases.cases.head.clauses.head = measuredByClause;
				else{
					List<JmlTree.JmlMethodClause> otherClauses = jmlMethod.cases.cases.head.clauses;
					// The new clause goes first and the existing clauses become its tail.
					jmlMethod.cases.cases.head.clauses = List.of(measuredByClause);
					jmlMethod.cases.cases.head.clauses.setTail(otherClauses);
				}					
			}
			else {
				// just update the measured by that is already present in the method
				measuredByClause.expression = expression;
				measuredByClause.predicate = predicate;
			}
			
			int lineBeforeMethod = source.lastIndexOf("\n", jmlMethod.pos);
			
			// Add at top of method when no pre-existing doc comments
			if(specStart == -1){
				// With no spec block this is a pure insertion. Example: a line break at 100 gives
				// start 101 and end 100, so substring(0, 101) + spec + substring(101).
				specStart = lineBeforeMethod + 1; 
				specEnd = lineBeforeMethod;
			}
			
			String indent = source.substring(lineBeforeMethod + 1, jmlMethod.pos);
			indent = indent.substring(0, indent.length() - indent.trim().length() - 1);
	
			String spec = jmlMethod.cases.toString();
			// Drops the printed spec's last character, indents each later line and ends with a
			// newline.
			spec = spec.substring(0, spec.length() - 1).replace("\n", "\n" + indent) + "\n";
						
			// Add indent to first doc comment
			if(specStart == lineBeforeMethod + 1)
				spec = indent + spec;
						
			String newSource = source.substring(0, specStart) 
					+ spec
					+ source.substring(specEnd + 1);
			viewer.getDocument().set(newSource);
			
			// Wait until the method index has updated
			int newMethodPos = method.getNameRange().getOffset();
			
			for (int i = 1000; i-- > 0;) {
				if(newMethodPos != methodPos)
					break;
				
				Thread.sleep(1);
				newMethodPos = method.getNameRange().getOffset();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
