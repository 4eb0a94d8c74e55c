package org.eclipse.jdt.core;

/** Stand-in for JDT's ISourceRange: offset and length in the source text. */
public interface ISourceRange {
	int getOffset();

	int getLength();
}
