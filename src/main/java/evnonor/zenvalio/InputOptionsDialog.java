/*
 * Shows a modal SWT dialog of analysis settings and returns them as an Options object. open()
 * builds the shell, has CreateOptions fill it with six groups of widgets, and then runs its own
 * event loop until the shell is disposed. Only the Ok listener copies widget values into the
 * result and sets ok; Cancel disposes the shell without touching it. Escape is blocked, so the two
 * buttons are the only way out. The node-search spinners are cross-linked so that the minimum and
 * maximum bound each other and the start point.
 */
package evnonor.zenvalio;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class InputOptionsDialog extends Dialog {

	/**
	 * The widget fields are assigned only in CreateOptions and read by the Ok listener in open(),
	 * so they are usable only between those two steps, before the shell is disposed.
	 */
	private Spinner degreeSpinner;
	Button ifsplit;
	Button standardJMLButton;
	Button overwrite;
	Button stepAuto;
	Button stepEqual;
	Button refactoringButton;
	Spinner stepSpinner;
	Spinner nodestartpointSpinner;
	Spinner nodeminvalSpinner;
	Spinner nodemaxvalSpinner;

	public InputOptionsDialog(Shell parent) {
		super(parent);
	}

	public InputOptionsDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Groups are added to the shell's two-column grid in creation order, so they fill cells left
	 * to right in pairs, giving three rows; reordering the groups changes the layout.
	 */
	private void CreateOptions(Shell sh) {

		Group degreeGroup = new Group(sh, SWT.NONE);
		degreeGroup.setLayout(new GridLayout(2, false));
		degreeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		degreeGroup.setText("Degree");

		Label degreeLabel = new Label(degreeGroup, SWT.RIGHT);
		degreeLabel.setText("Expected degree: ");
		GridData griddata = new GridData(115, 25);
		griddata.horizontalAlignment = SWT.RIGHT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = false;
		griddata.grabExcessVerticalSpace = false;
		degreeLabel.setLayoutData(griddata);

		degreeSpinner = new Spinner(degreeGroup, SWT.NONE);
		griddata = new GridData(40, 20);
		griddata.horizontalAlignment = SWT.LEFT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = false;
		griddata.grabExcessVerticalSpace = false;
		degreeSpinner.setLayoutData(griddata);
		// The expected degree ranges from 0 to 99 and starts at 1.
		degreeSpinner.setMinimum(0);
		degreeSpinner.setMaximum(99);
		degreeSpinner.setSelection(1);

		Group branchingGroup = new Group(sh, SWT.NONE);
		branchingGroup.setLayout(new GridLayout(1, false));
		branchingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		branchingGroup.setText("Branch splitting");

		ifsplit = new Button(branchingGroup, SWT.CHECK);
		ifsplit.setText("Apply branch-splitting");
		griddata = new GridData();
		griddata.horizontalSpan = 2;
		ifsplit.setLayoutData(griddata);

		Group stepsGroup = new Group(sh, SWT.NONE);
		stepsGroup.setLayout(new GridLayout(2, false));
		stepsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		stepsGroup.setText("Steps");

		stepAuto = new Button(stepsGroup, SWT.RADIO);
		stepAuto.setText("Infer steps");
		// SWT sends Selection to both the radio button being checked and the one being unchecked,
		// so each listener acts only when its own button ends up selected.
		stepAuto.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (stepAuto.getSelection()) {
					stepSpinner.setEnabled(false);
				}
			}

		});

		// The filler takes the second column of the first row, so stepEqual and stepSpinner share
		// the next row.
		new Label(stepsGroup, SWT.RIGHT); // Just a filler.

		stepEqual = new Button(stepsGroup, SWT.RADIO);
		stepEqual.setText("All steps are: ");
		stepEqual.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				if (stepEqual.getSelection()) {
					stepSpinner.setEnabled(true);
				}
			}

		});

		stepSpinner = new Spinner(stepsGroup, SWT.NONE);
		griddata = new GridData(40, 20);
		griddata.horizontalAlignment = SWT.LEFT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = false;
		griddata.grabExcessVerticalSpace = false;
		stepSpinner.setLayoutData(griddata);
		stepSpinner.setMinimum(1);
		stepSpinner.setMaximum(10000);
		stepSpinner.setSelection(1);

		// setSelection does not fire Selection events, so the spinner has to be disabled directly
		// to match the preselected "Infer steps" radio.
		stepAuto.setSelection(true);
		stepSpinner.setEnabled(false);


		Group nodesearchGroup = new Group(sh, SWT.NONE);
		nodesearchGroup.setLayout(new GridLayout(1, false));
		griddata = new GridData(SWT.FILL, SWT.FILL, false, false);
		nodesearchGroup.setLayoutData(griddata);
		nodesearchGroup.setText("Node search");



		Label nodestartpointLabel = new Label(nodesearchGroup, SWT.RIGHT);
		nodestartpointLabel.setText("Node-search start point: ");
		
		nodestartpointSpinner = new Spinner(nodesearchGroup, SWT.NONE);
		griddata = new GridData(40, 20);
		griddata.horizontalAlignment = SWT.LEFT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = false;
		nodestartpointSpinner.setLayoutData(griddata);
		// The three node-search spinners start with the full int range; only the Modify listeners
		// below narrow it.
		nodestartpointSpinner.setMinimum(Integer.MIN_VALUE);
		nodestartpointSpinner.setMaximum(Integer.MAX_VALUE);
		nodestartpointSpinner.setSelection(0);
		
		
		Label nodeminvalLabel = new Label(nodesearchGroup, SWT.RIGHT);
		nodeminvalLabel.setText("Node-search minimum: ");

		nodeminvalSpinner = new Spinner(nodesearchGroup, SWT.NONE);
		griddata = new GridData(40, 20);
		griddata.horizontalAlignment = SWT.LEFT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = false;
		griddata.grabExcessVerticalSpace = false;
		nodeminvalSpinner.setLayoutData(griddata);
		nodeminvalSpinner.setMinimum(Integer.MIN_VALUE);
		nodeminvalSpinner.setMaximum(Integer.MAX_VALUE);
		nodeminvalSpinner.setSelection(-1000);
		// The listener reads nodemaxvalSpinner when the event fires, not when it is registered.
		// For example, setting the minimum to -50 stops both the start point and the maximum from
		// going below -50.
		nodeminvalSpinner.addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event e){
				nodestartpointSpinner.setMinimum(nodeminvalSpinner.getSelection());
				nodemaxvalSpinner.setMinimum(nodeminvalSpinner.getSelection());
			}
		});
		

		Label nodemaxvalLabel = new Label(nodesearchGroup, SWT.RIGHT);
		nodemaxvalLabel.setText("Node-search maximum: ");
		
		nodemaxvalSpinner = new Spinner(nodesearchGroup, SWT.NONE);
		griddata = new GridData(40, 20);
		griddata.horizontalAlignment = SWT.LEFT;
		griddata.verticalAlignment = SWT.CENTER;
		griddata.grabExcessHorizontalSpace = true;
		griddata.grabExcessVerticalSpace = false;
		nodemaxvalSpinner.setLayoutData(griddata);
		nodemaxvalSpinner.setMinimum(Integer.MIN_VALUE);
		nodemaxvalSpinner.setMaximum(Integer.MAX_VALUE);
		nodemaxvalSpinner.setSelection(1000);
		// This mirrors the minimum listener: setting the maximum to 200 caps both the start point
		// and the minimum at 200.
		nodemaxvalSpinner.addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event e){
				nodestartpointSpinner.setMaximum(nodemaxvalSpinner.getSelection());
				nodeminvalSpinner.setMaximum(nodemaxvalSpinner.getSelection());
			}
		});

		
		Group annotationsGroup = new Group(sh, SWT.NONE);
		annotationsGroup.setLayout(new GridLayout(1, false));
		annotationsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		annotationsGroup.setText("Annotations");

		standardJMLButton = new Button(annotationsGroup, SWT.CHECK);
		standardJMLButton.setText("Output JML annotations as given in JML specification (not verifiable by KeY)");

		overwrite = new Button(annotationsGroup, SWT.CHECK);
		overwrite.setText("Overwrite existing decreases-clause");
		
		
		Group refactoringGroup = new Group(sh, SWT.NONE);
		refactoringGroup.setLayout(new GridLayout(1, false));
		refactoringGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		refactoringGroup.setText("Automatic refactoring");
		
		refactoringButton = new Button(refactoringGroup, SWT.CHECK);
		refactoringButton.setText("Use automatic refactoring");
		// Refactoring is the only option that starts checked; the other check boxes start
		// unchecked.
		refactoringButton.setSelection(true);

	}

	/**
	 * Blocks until the dialog closes. result is final so the anonymous Ok listener can fill it in;
	 * after Cancel it comes back with ok false and every other field at its Java default.
	 */
	public Options open() {
		final Options result = new Options();
		Shell parent = getParent();

		// APPLICATION_MODAL blocks input to the other windows of the application, and no SWT.CLOSE
		// style is requested.
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText("ResAna options");
		// Two equal-width columns. After the six groups fill three rows, the filler label takes
		// the left cell of the fourth row, so the button row sits in the right-hand cell.
		shell.setLayout(new GridLayout(2, true));
		shell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		CreateOptions(shell);

		new Label(shell, SWT.RIGHT); // just a filler.

		Composite buttons = new Composite(shell, SWT.FILL);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FillLayout layout = new FillLayout();
		buttons.setLayout(layout);


		Button buttonCancel = new Button(buttons, SWT.PUSH);
		buttonCancel.setText("Cancel");
		buttonCancel.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Disposing the shell ends the loop in open(); result.ok stays false.
				shell.dispose();
			}
		});


		Button buttonOK = new Button(buttons, SWT.PUSH);
		buttonOK.setText("Ok");
		buttonOK.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				result.ok = true;
				result.degree = degreeSpinner.getSelection();
				// -1 marks inferred steps. For example, choosing "All steps are" with the spinner
				// at 5 stores 5.
				result.step = stepAuto.getSelection() ? -1 : stepSpinner.getSelection();
				result.branchSplitting = ifsplit.getSelection();
				result.correctJML = standardJMLButton.getSelection();
				result.overwrite = overwrite.getSelection();
				result.nodeStartPoint = nodestartpointSpinner.getSelection();
				result.nodeMinVal = nodeminvalSpinner.getSelection();
				result.nodeMaxVal = nodemaxvalSpinner.getSelection();
				result.refactoring = refactoringButton.getSelection();
				shell.dispose();
			}
		});

		// Escape does not close the dialog.
		shell.addListener(SWT.Traverse, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					// Vetoing the Escape traversal keeps the shell open, so the dialog can only be
					// closed with Cancel or Ok.
					event.doit = false;
				}
			}
		});

		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// This local dispatch loop is what makes open() block; it exits once either button's
		// listener disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

}
