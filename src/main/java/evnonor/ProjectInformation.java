/*
 * Tracks the active Java editor and its current selection, and derives from them the compilation
 * unit, the enclosing Java element and its project. Static helpers turn a compilation unit into a
 * slash-separated class name and into Method objects whose signatures carry resolved return types.
 * Other static helpers turn a project's resolved classpath into one joined string or an array.
 * Instance methods that read the editor or selection need both to be set first, through the
 * two-argument constructor or the setters. Java model failures are printed and become null, false
 * or partial results.
 */
package evnonor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.ui.actions.SelectionConverter;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;

public class ProjectInformation {

	private JavaEditor activeEditor;
	private ISelection currentSelection;
	
	/**
	 * Both fields stay null here until setActiveEditor and changeSelection are called; every
	 * instance method except the setters needs them.
	 */
	public ProjectInformation() {
		activeEditor = null;
		currentSelection = null;
	}
	
	public ProjectInformation(JavaEditor activeEditor, ISelection currentSelection) {
		this.activeEditor = activeEditor;
		this.currentSelection = currentSelection;		
	}

    /**
     * Asks the user only when the editor has unsaved changes. Returns true when nothing is dirty
     * or the user agrees to save, and false when the user declines, so callers can tell whether
     * the sources on disk are current.
     */
    public boolean save(Shell shell) {
        if (activeEditor.isDirty()) {
            String name = activeEditor.getTitle();
            boolean save = MessageDialog.openQuestion(
                    shell,
                    "Save " + name,
                    "Do you want to save " + name);
            if (save) activeEditor.doSave(null);
            return save;
        }
        return true;
    }
	
	public void changeSelection(ISelection newSelection) {
		currentSelection = newSelection;
	}
	
	public void setActiveEditor(JavaEditor newActiveEditor) {
		activeEditor = newActiveEditor;
	}
	
	public ICompilationUnit getCurrentFile() {
		return SelectionConverter.getInputAsCompilationUnit(activeEditor);
	}
	
	/**
	 * Depends on getSelection, so it needs a text selection that resolves to a Java element.
	 */
	public IJavaProject getProject() {
		return getSelection().getJavaProject();
	}
	
	/**
	 * Only a text selection is resolved, to the innermost Java element enclosing it in the active
	 * editor; any other selection type, or a model failure, yields null.
	 */
	public IJavaElement getSelection() {	
		if(currentSelection instanceof ITextSelection ) {				
			try {
				return SelectionConverter.resolveEnclosingElement(activeEditor, 
						((ITextSelection)currentSelection));
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
		} 
		
		return null;
	}
	
    /**
     * Searches every resource of the selected element's project for Java problem markers, and
     * stops at the first one with error severity. Warnings are ignored, and a failed marker lookup
     * also reports false.
     */
    public boolean errors()
    {
        try
        {
            IMarker[] problems = getProject().getProject().findMarkers(
                    IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
            for (IMarker problem : problems) {
                // getAttribute returns an Object, so the severity is unboxed by the cast before it
                // is compared.
                if ((int) problem.getAttribute(IMarker.SEVERITY) == IMarker.SEVERITY_ERROR) {
                    return true;
                }
            }
            return false;
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }
        return false;
    }
	
	
	/**
	 * Builds the class name from the first package declaration and the file name: package a.b with
	 * file Foo.java gives "a/b/Foo", and the default package gives just "Foo". On a model failure,
	 * whatever was built so far is returned.
	 */
	public static String getClassDeclaration(ICompilationUnit currentFile)
	{
		String classDeclaration = "";
		
		try {
			if(currentFile.getPackageDeclarations().length > 0) {	
				classDeclaration = currentFile.getPackageDeclarations()[0].
						getElementName()+"/";

				// Dots are replaced after the "/" is appended, so the package "a.b" becomes
				// "a/b/".
				classDeclaration = classDeclaration.replace('.', '/');
			}
			
			// String.replace removes every occurrence of ".java" in the element name, not only the
			// suffix.
			classDeclaration += currentFile.getElementName().replace(".java", "");

		} catch (JavaModelException e1) {
			e1.printStackTrace();
		}
	
		
		return classDeclaration;
	}
	
	/**
	 * Returns one Method for each method of each type in the unit, nested types included through
	 * getAllTypes, in the model's order. If the model fails partway, the methods gathered so far
	 * are returned.
	 */
	public static List<Method> getMethods(ICompilationUnit comp){
    		List<Method> methods = new LinkedList<Method>();
    		try
    		{
            		for(IType type : comp.getAllTypes())
            		{
                    		for(IMethod method : type.getMethods())
                    		{
                    			String returnTypeSignature = method.getReturnType();
                
                    			String returnType = Signature.toString(returnTypeSignature);
                    			// If the type cannot be resolved to an exact one, it returns the whole set of possible resolutions, otherwise a singleton
                    			String[][] t = type.resolveType(returnType);
                    
                    			// resolveType gives null when the name cannot be resolved, and
                    			// then the signature from getReturnType is kept unchanged.
                    			if (t != null)
                    			{
                    			    // Only the first candidate is used: its package and type name
                    			    // are joined with dots, encoded as a resolved signature, and
                    			    // the dots become slashes, so java.util.List becomes
                    			    // "Ljava/util/List;".
                    			    returnTypeSignature = Signature.createTypeSignature( Signature.toQualifiedName( t[0]), true ).replaceAll("\\.","/");
                    			}
                    			// The parameter signatures are used as the model gives them, so a
                    			// method size with no parameters and an int result yields
                    			// "size()I".
                    			methods.add(new Method(method,
                    					method.getElementName()+Signature.createMethodSignature(method.getParameterTypes(), returnTypeSignature)));                    	
                    		}
            		}
            		
    		} catch (JavaModelException e)
    		{
    		    e.printStackTrace();
    		}
    		return methods;
	}
	
	
	/**
	 * Joins the resolved classpath with the platform path separator. Source entries are
	 * workspace-relative, such as /proj/src, so they are appended to the folder that holds the
	 * project to reach the disk.
	 */
	public static String getClassPath(IJavaProject project){
		
        try
        {
            // Removing the last segment of the project's location leaves its parent folder;
            // appending /proj/src to that parent gives the source folder's absolute path.
            IPath workingDirectory;
            workingDirectory = ResourcesPlugin.getWorkspace().getRoot()
                .getProject(project.getElementName()).getLocation().removeLastSegments(1);
            
            StringBuilder result = new StringBuilder(); 
            IClasspathEntry[] classpathEntries = project.getResolvedClasspath(false);
            for (IClasspathEntry classpathEntry : classpathEntries) {
                IPath path = null;
                switch(classpathEntry.getEntryKind())
                {
                case IClasspathEntry.CPE_SOURCE:
                    path = workingDirectory.append(classpathEntry.getPath());
                    path = path.makeAbsolute();
                    // Every "src" in the absolute path becomes "bin", so /ws/proj/src maps to
                    // /ws/proj/bin.
                    String binpath = path.toOSString().replace("src", "bin");
                    result.append(binpath);
                    result.append(File.pathSeparator);
                    break;
                default:
                    path = classpathEntry.getPath();
                    path = path.makeAbsolute();
                    break;
                }
                // This runs for every entry, so a source entry adds its bin path and then its
                // source path. Other entries add their absolute path as the model reports it.
                result.append(path.toOSString());
                result.append(File.pathSeparator);
            }
            // Cuts the separator left after the last entry.
            return result.substring(0, result.length()-1);
        }
        catch (JavaModelException e)
        {
            e.printStackTrace();
        }
        return null;
	}

	
    /**
     * Yields the same paths in the same order as getClassPath, one per array element, with no
     * separators.
     */
    public static String[] getClassPathArray(IJavaProject project){
        
        try
        {
            IPath workingDirectory;
            workingDirectory = ResourcesPlugin.getWorkspace().getRoot()
                .getProject(project.getElementName()).getLocation().removeLastSegments(1);
            
			List<String> result = new ArrayList<String>(); 
            IClasspathEntry[] classpathEntries = project.getResolvedClasspath(false);
            for (IClasspathEntry classpathEntry : classpathEntries) {
                IPath path = null;
                switch(classpathEntry.getEntryKind())
                {
                case IClasspathEntry.CPE_SOURCE:
                    path = workingDirectory.append(classpathEntry.getPath());
                    path = path.makeAbsolute();
                    String binpath = path.toOSString().replace("src", "bin");
                    result.add(binpath);
                    break;
                default:
                    path = classpathEntry.getPath();
                    path = path.makeAbsolute();
                    break;
                }
                result.add(path.toOSString());
            }
            return result.toArray(new String[result.size()]);
        }
        catch (JavaModelException e)
        {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Needs an active editor to have been set.
	 */
	public ISourceViewer getViewer(){
		return activeEditor.getViewer();
	}
	
}
