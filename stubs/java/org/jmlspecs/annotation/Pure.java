package org.jmlspecs.annotation;

/** Stand-in for the JML library's {@code @Pure} annotation (marks side-effect free types and methods). */
public @interface Pure {
}
