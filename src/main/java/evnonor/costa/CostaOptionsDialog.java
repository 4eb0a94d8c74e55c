/*
 * Shows a modal dialog where the user picks which methods to analyse and how, and returns the
 * choices as a CostaOptions. `createWindow` builds the widgets, wires listeners that keep their
 * enabled states consistent, and then runs its own event loop until the shell is disposed. Only
 * the "Do analysis" button copies widget state into the result. "Cancel" disposes the shell
 * without touching it, so the caller gets CostaOptions defaults with an empty method list.
 */
package evnonor.costa;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import evnonor.Method;

public class CostaOptionsDialog extends Dialog {
	public CostaOptionsDialog(Shell sh) {
		super(sh);
	}

	/**
	 * Blocks the caller until one of the two buttons disposes the shell. The returned object is
	 * always non-null.
	 */
	public CostaOptions createWindow(List<Method> methods) {
		final CostaOptions result = new CostaOptions();
		Shell parent = getParent();

		final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		shell.setText("Costa options");
		// The grid has two equal columns, and the methods group spans two rows. So the options
		// group and the bounds group stack in the right column, next to the method list.
		shell.setLayout(new GridLayout(2, true));
		shell.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		// Methods
		Group methodsGroup = new Group(shell, SWT.NULL);
		methodsGroup.setLayout(new GridLayout(1, false));
		GridData data = new GridData(GridData.FILL, GridData.FILL, false, false);
		data.verticalSpan = 2;
		methodsGroup.setLayoutData(data);
		methodsGroup.setText("Methods");

		final List<Button> methodButtons = new LinkedList<Button>();
		for (Method method : methods) {
			Button newButton = new Button(methodsGroup, SWT.CHECK);
			newButton.setText(method.getMethodSignature(true));
			// Each checkbox carries its Method as widget data, so "Do analysis" can read the
			// selection back without a separate index. Every method starts checked.
			newButton.setData(method);
			newButton.setSelection(true);
			methodButtons.add(newButton);
		}

		Composite selectButtons = new Composite(methodsGroup, SWT.NULL);
		selectButtons.setLayout(new GridLayout(2, true));
		selectButtons.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

		Button selectAll = new Button(selectButtons, SWT.PUSH);
		selectAll.setText("Select All");
		selectAll.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				for (Button methodButton : methodButtons) {
					methodButton.setSelection(true);
				}
			}
		});

		Button deselectAll = new Button(selectButtons, SWT.PUSH);
		deselectAll.setText("Deselect All");
		deselectAll.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				for (Button methodButton : methodButtons) {
					methodButton.setSelection(false);
				}
			}
		});

		// Options
		Group optionsGroup = new Group(shell, SWT.NULL);
		optionsGroup.setLayout(new GridLayout(2, false));
		optionsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		optionsGroup.setText("Options");

		Label memoryUnitLabel = new Label(optionsGroup, SWT.NULL);
		memoryUnitLabel.setText("Memory Unit: ");

		final Combo memoryUnitCombo = new Combo(optionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		memoryUnitCombo.setItems(new String[] { "heap", "stack" });
		memoryUnitCombo.setText("heap");

		// Heap bound options
		final Group boundsGroup = new Group(shell, SWT.NULL);
		boundsGroup.setLayout(new GridLayout(1, false));
		boundsGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
		boundsGroup.setText("Heap bound options");

		final Button costaBound = new Button(boundsGroup, SWT.CHECK);
		costaBound.setText("Costa heap bound");
		costaBound.setSelection(false);

		final Button simpleBound = new Button(boundsGroup, SWT.CHECK);
		simpleBound.setText("Simple heap bound");
		simpleBound.setSelection(true);

		Composite concreteGroup = new Composite(boundsGroup, SWT.NULL);
		concreteGroup.setLayout(new GridLayout(3, false));
		concreteGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));

		final Button concreteBound = new Button(concreteGroup, SWT.CHECK);
		concreteBound.setText("Concrete heap bound");
		concreteBound.setSelection(false);

		Label vmLabel = new Label(concreteGroup, SWT.NULL);
		vmLabel.setText("VM: ");

		final Combo vmCombo = new Combo(concreteGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		vmCombo.setItems(new String[] { "jamaica", "host" });
		vmCombo.setText("jamaica");

		// The VM choice matters only for a concrete heap bound, so the combo is enabled only when
		// the unit is "heap" and that box is ticked. The same test is repeated in both listeners
		// below, so the initial state matches later updates.
		vmCombo.setEnabled("heap".equals(memoryUnitCombo.getText()) && concreteBound.getSelection());
		concreteBound.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				vmCombo.setEnabled("heap".equals(memoryUnitCombo.getText()) && concreteBound.getSelection());
			}
		});

		memoryUnitCombo.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Choosing "stack" greys out all three bound checkboxes. Disabled boxes are then
				// read as false when the analysis starts.
				if ("stack".equals(memoryUnitCombo.getText())) {
					costaBound.setEnabled(false);
					simpleBound.setEnabled(false);
					concreteBound.setEnabled(false);
				} else {
					costaBound.setEnabled(true);
					simpleBound.setEnabled(true);
					concreteBound.setEnabled(true);
				}
				vmCombo.setEnabled("heap".equals(memoryUnitCombo.getText()) && concreteBound.getSelection());
			}
		});

		// An empty label fills the left cell of the last row, which pushes the button bar into the
		// right column.
		new Label(shell, SWT.NULL);

		Composite rightButtons = new Composite(shell, SWT.FILL);
		rightButtons.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, true));
		rightButtons.setLayout(new FillLayout());

		Button cancel = new Button(rightButtons, SWT.PUSH);
		cancel.setText("cancel");
		cancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Nothing is written to `result` here, so the caller receives the defaults with no
				// methods selected.
				shell.dispose();
			}
		});

		Button doAnalysis = new Button(rightButtons, SWT.PUSH);
		doAnalysis.setText("Do analysis");
		doAnalysis.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Methods are appended in the order they were passed in, skipping unticked ones.
				for (Button methodButton : methodButtons) {
					if (methodButton.getSelection()) {
						result.methods.add((Method) methodButton.getData());
					}
				}

				// "stack" switches the analysis to a measured_by clause instead of heap bounds.
				if ("stack".equals(memoryUnitCombo.getText()))
					result.measuredBy = true;
				else
					result.measuredBy = false;

				// The VM text is copied even when its combo is disabled, so it may hold a value
				// the user can no longer see as active.
				result.vm = vmCombo.getText();

				// A disabled box counts as false whatever its tick state. For example, in "stack"
				// mode all three bounds come out false.
				if (costaBound.isEnabled())
					result.costaBound = costaBound.getSelection();
				else
					result.costaBound = false;

				if (simpleBound.isEnabled())
					result.simpleBound = simpleBound.getSelection();
				else
					result.simpleBound = false;

				if (concreteBound.isEnabled())
					result.concreteBound = concreteBound.getSelection();
				else
					result.concreteBound = false;

				shell.dispose();
			}
		});

		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// This nested loop keeps dispatching UI events so the modal dialog stays responsive while
		// this method waits.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}
}
