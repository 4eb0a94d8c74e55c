package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The user's answers to the dialogs a launched action opens, for tests: queue them before
 * Launcher.launch (on the same thread; no JUnit timeouts, they run the test on another thread).
 * Each new dialog Shell gets the next queued answer on the UI thread; a dialog with no answer left
 * is closed (a cancel). {@link #opened} lists the titles of all dialogs in order.
 */
public class Answer {
	public static final List<String> opened = new ArrayList<String>();
	private static final Queue<Consumer<Shell>> answers = new ArrayDeque<Consumer<Shell>>();
	private static final Set<Shell> seen = Collections.newSetFromMap(new IdentityHashMap<Shell, Boolean>());

	static {
		final Display display = Display.getDefault();
		display.timerExec(50, new Runnable() {
			public void run() {
				Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				for (Shell shell : display.getShells())
					if (shell != window && shell.isVisible() && seen.add(shell)) {
						opened.add(shell.getText());
						Consumer<Shell> answer = answers.poll();
						display.asyncExec(() -> {
							if (answer == null)
								shell.close();
							else
								answer.accept(shell);
						});
					}
				display.timerExec(50, this);
			}
		});
	}

	public static void queue(Consumer<Shell> answer) {
		answers.add(answer);
	}

	/** Clicks the button with that text (mnemonic '&' ignored): a check box toggles, a radio button is set. */
	public static void press(Shell shell, String buttonText) {
		Button button = (Button) find(shell, c -> c instanceof Button && ((Button) c).getText().replace("&", "").equals(buttonText));
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren())
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0)
					((Button) sibling).setSelection(false);
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, null);
	}

	/** Chooses that item in the combo that has it. */
	public static void choose(Shell shell, String comboItem) {
		Combo combo = (Combo) find(shell, c -> c instanceof Combo && Arrays.asList(((Combo) c).getItems()).contains(comboItem));
		combo.setText(comboItem);
		combo.notifyListeners(SWT.Selection, null);
	}

	private static Control find(Composite parent, java.util.function.Predicate<Control> wanted) {
		for (Control c : parent.getChildren()) {
			if (wanted.test(c))
				return c;
			if (c instanceof Composite) {
				Control found = find((Composite) c, wanted);
				if (found != null)
					return found;
			}
		}
		if (parent instanceof Shell)
			throw new AssertionError("Not in dialog " + ((Shell) parent).getText());
		return null;
	}
}
