package org.eclipse.jdt.core;

/** Stand-in for JDT's Flags: the access flags, with the JVM's values. */
public final class Flags {
	public static final int AccPublic = 0x0001;
	public static final int AccPrivate = 0x0002;
	public static final int AccProtected = 0x0004;

	public static boolean isPublic(int flags) {
		return (flags & AccPublic) != 0;
	}

	public static boolean isPrivate(int flags) {
		return (flags & AccPrivate) != 0;
	}

	public static boolean isProtected(int flags) {
		return (flags & AccProtected) != 0;
	}
}
