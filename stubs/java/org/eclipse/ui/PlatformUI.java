package org.eclipse.ui;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;

/**
 * Stand-in for Eclipse's PlatformUI: one workbench with one window, a Shell on the default Display
 * (made on first use); its page shows only the console view, whose display shows nothing more
 * (console streams already write to standard output).
 */
public final class PlatformUI {
	private static Shell shell;

	private static final IWorkbenchWindow WINDOW = new IWorkbenchWindow() {
		public Shell getShell() {
			if (shell == null || shell.isDisposed()) {
				shell = new Shell(Display.getDefault());
				shell.setText("Workbench");
				shell.setLayout(new FillLayout());
				shell.setSize(800, 600);
			}
			return shell;
		}

		public IWorkbenchPage getActivePage() {
			return id -> {
				if (!IConsoleConstants.ID_CONSOLE_VIEW.equals(id))
					throw new PartInitException("No view " + id);
				return (IConsoleView) console -> { };
			};
		}
	};

	public static IWorkbench getWorkbench() {
		return () -> WINDOW;
	}
}
