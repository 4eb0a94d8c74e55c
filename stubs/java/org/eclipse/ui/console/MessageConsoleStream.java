package org.eclipse.ui.console;

import java.io.OutputStream;

/** Stand-in for Eclipse's MessageConsoleStream: a stream of a message console, written to standard output. */
public class MessageConsoleStream extends OutputStream {

	public MessageConsoleStream(MessageConsole console) {
	}

	@Override
	public void write(int b) {
		System.out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		System.out.write(b, off, len);
	}

	@Override
	public void flush() {
		System.out.flush();
	}

	public void print(String message) {
		System.out.print(message);
		System.out.flush();
	}

	public void println(String message) {
		print(message + System.lineSeparator());
	}
}
