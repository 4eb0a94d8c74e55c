/*
 * Describes a type as JML sees it: equality, subtyping, erasure to a Java Class, type arguments by
 * index, and whether it is an array.
 */
package org.jmlspecs.utils;

import org.jmlspecs.annotation.Pure;

@Pure
public interface IJMLTYPE {
    
    public boolean equals(IJMLTYPE other);
    public boolean equals(Object other);

    public boolean isSubtypeOf(IJMLTYPE st);
    
    public Class<?> erasure();
    
    public int numargs();
    public IJMLTYPE arg(int i);
    
    public boolean isArray();

}
