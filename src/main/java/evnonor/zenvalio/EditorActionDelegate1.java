/*
 * Eclipse editor action that saves the project and, if it compiles, parses the editor text. It
 * then runs ZenvaLioAnalyzer on every loop or on the loop at the cursor, using options from a
 * dialog. The analyser's result replaces the editor text, and diagnostics go to a console named
 * "RESANA". projectInf holds the editor and selection recorded by setActiveEditor and
 * selectionChanged, which run relies on when it reads the viewer. Parser and analyser share one
 * StringWriter, whose contents are printed on success and on failure.
 */
package evnonor.zenvalio;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import zenvalio.ZenvaLioAnalyzer;
import zenvalio.parsetree.ParseTreeWrapper;
import zenvalio.parsetree.UndeclaredVariableException;
import zenvalio.parsetree.UnsupportedTypeException;

import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

import evnonor.ConsoleMessager;
import evnonor.ProjectInformation;

/**
 * Works as requested when the selected action is triggered. Interacts with 
 * {@link ProjectInformation} and {@link ZenvaLioAnalyzer}.
 * The UI is <b>MessageConsole</b>.
 *
 * @see IEditorActionDelegate
 */
public class EditorActionDelegate1 implements IEditorActionDelegate {

	/**
	 * Local instance of assistant {@link ProjectInformation}.
	 */
	private ProjectInformation projectInf = new ProjectInformation();

	/**
	 * A new analyser is created on each run.
	 */
	private ZenvaLioAnalyzer lba;

	/**
	 * @see IActionDelegate#run
	 */
	@SuppressWarnings("static-access")
	public void run(IAction action) {
		// Class, method and loop indices of the chosen loop; they stay 0 if the cursor lies before
		// every loop.
		int cc = 0, mm = 0, ll = 0;
		/* Using MessageConsoleStream console to print text on the proper console. */
		MessageConsole myConsole = ConsoleMessager.findConsole("RESANA");
		MessageConsoleStream out = myConsole.newMessageStream();
		Shell sh = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// If saving fails, run stops with no console output.
		if (!projectInf.save(sh)) return;
			
		if (!projectInf.errors()) { // compilation is ok
		
			// The dialog opens only after parsing, so a parse exception means it is never shown.
			InputOptionsDialog in = new InputOptionsDialog(sh);
					
			StringWriter diagnostic = new StringWriter();
			ISourceViewer viewer = projectInf.getViewer();
			IDocument doc = viewer.getDocument();
			// p.x is the start offset of the selection, used below to find the loop.
			Point p = viewer.getSelectedRange(); // currently selected text
			
			try {
				lba = new ZenvaLioAnalyzer(diagnostic);
				lba.setClasspath(projectInf.getClassPathArray(projectInf.getProject()));
				ParseTreeWrapper input = new ParseTreeWrapper(diagnostic);
				input.parseSource(doc.get()); // parse the document

				// The suffix of the action id selects the mode; an unknown id returns before the
				// console view is shown.
				if (action.getId().endsWith("analyseAll")) { // perform analysis for all loops
					Options options = in.open();
					// Cancelling returns without printing diagnostics, changing the editor or
					// showing the console.
					if (!options.ok) return;
					String s = lba.analyseAllLoops(input, options.degree, options.step, options.branchSplitting, options.correctJML, options.overwrite, options.nodeStartPoint, options.nodeMinVal, options.nodeMaxVal, options.refactoring);
					out.println(diagnostic.toString());
					writeSourceBack(s);
				}
				else if (action.getId().endsWith("analyse")) { // perform analysis for one loop (one selected/clicked)
					// find the last loop starting at or before the cursor
					search:
					for (int c=0; c<input.getNumClasses(); c++) {
						// Loops are scanned in class, method, loop order, and the scan stops at
						// the first loop that starts after the cursor. For example, with loops at
						// 100, 250 and 400 and the cursor at 300, the loop at 250 is chosen.
						for (int m=0; m < input.getNumMethods(c); m++) {
							for (int l=0; l<input.getNumLoops(c,m); l++) {
								if (p.x < input.getLoopPosition(c,m,l))
										break search;
								cc=c; mm=m; ll=l;
							}
						}
					}
					Options options = in.open();
					if (!options.ok) return;
					String s = lba.analyseLoop(input,cc,mm,ll, options.degree, options.step, options.branchSplitting, options.correctJML, options.overwrite, options.nodeStartPoint, options.nodeMinVal, options.nodeMaxVal, options.refactoring);
					out.println(diagnostic.toString());
					writeSourceBack(s);
				}
				else {
					System.err.println("[ResAna] Unknown action ID");
					out.println("[ResAna] Unknown action ID");
					out.println(diagnostic.toString());
					return;
				}
			} catch (IOException e) {
				// Each handler prints the collected diagnostics and then the stack trace, and
				// control falls through to showing the console.
				out.println(diagnostic.toString());
		        e.printStackTrace(new PrintStream(out));
			} catch (UndeclaredVariableException e) {
				out.println(diagnostic.toString());
		        e.printStackTrace(new PrintStream(out));
			} catch (UnsupportedTypeException e) {
				out.println(diagnostic.toString());
		        e.printStackTrace(new PrintStream(out));
			} catch (Exception e) {
				out.println(diagnostic.toString());
		        e.printStackTrace(new PrintStream(out));
			}
			/* Call the output on the ResAna console. */
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			String id = IConsoleConstants.ID_CONSOLE_VIEW;
			IConsoleView view = null;
			try {
				// If the view fails to open, view stays null and display is skipped.
				view = (IConsoleView) page.showView(id);
			} catch (PartInitException e) {
				e.printStackTrace();
				out.println(e.toString());
			}
			if (view != null)
				view.display(myConsole);
		} else ConsoleMessager.compilationErrorDialog(sh);
	}
	
	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		projectInf.changeSelection(selection);
	}
	
	/**
	 * @see IEditorActionDelegate#setActiveEditor
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Editors that are not Java editors leave the previous editor in place.
		if (targetEditor instanceof JavaEditor)
			projectInf.setActiveEditor((JavaEditor)targetEditor);	
	}
	
	private void writeSourceBack(String s){
		// write the entire source back into the java editor
		ISourceViewer viewer = projectInf.getViewer();
		IDocument doc = viewer.getDocument();
		// The whole document is replaced, not only the analysed loop.
		doc.set(s);
	}
}
