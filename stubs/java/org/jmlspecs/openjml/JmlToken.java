package org.jmlspecs.openjml;

/** Stand-in for OpenJML's JmlToken: the JML words the plug-in reads and writes. */
public enum JmlToken {
	MEASURED_BY("measured_by"), ENSURES("ensures"), ASSIGNABLE("assignable"), BSEVERYTHING("\\everything"),
	LOOP_INVARIANT("loop_invariant"), DECREASES("decreases");

	/** The word as written in JML. */
	public final String word;

	JmlToken(String word) {
		this.word = word;
	}
}
