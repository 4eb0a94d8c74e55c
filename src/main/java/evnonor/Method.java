/*
 * Pairs a JDT method handle with a signature string fixed at construction, and returns that
 * signature with an optional visibility mark taken from the method's flags.
 */
package evnonor;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;

public class Method {

	IMethod method;
	String signature;
	
	public Method(IMethod method, String signature){
		this.method = method;
		this.signature = signature;
	}
	
	public IMethod getMethod() {
	    return method;
	}
	
	/**
	 * Public gives "+ ", private "- " and protected "# "; package-private methods get no mark.
	 * Returns null only when reading the flags fails.
	 */
	public String getMethodSignature(boolean showProtection) {
		try {
		    String protection = "";
		    if (showProtection)
		    {
		        int flags = method.getFlags();
		        if (Flags.isPublic(flags))
		            protection = "+ ";
		        else if (Flags.isPrivate(flags))
		            protection = "- ";
		        else if (Flags.isProtected(flags))
		            protection = "# ";
		    }
			return protection + signature;
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
