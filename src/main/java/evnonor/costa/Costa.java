/*
 * Runs the external costa command once per queued Method and pulls a bound out of its text output.
 * The constructor fixes the classpath, class name and mode, and opens a stream to the "Stack
 * Analysis" console. Callers loop on hasNext and then next. Each next removes the head method,
 * logs the command and the tool's combined output to that console, and returns the parsed result.
 * The stack flag switches the cost model between counting calls, with a ranking function, and heap
 * use.
 */
package evnonor.costa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;

import org.eclipse.ui.console.MessageConsoleStream;

import evnonor.ConsoleMessager;
import evnonor.Method;

public class Costa
{
    private final boolean stack;
    private final String classPath;
    private final String classDeclaration;
    private Queue<Method> methods;
    private MessageConsoleStream console;
    
    
    
    public Costa(String classPath, String classDeclaration, Queue<Method> methods, boolean stack) throws IOException{
    	
    	this.classDeclaration = classDeclaration;
    	this.classPath = classPath;
    	this.methods = methods;
    	this.stack = stack;
    	
    	console = ConsoleMessager
                .findConsole("Stack Analysis").newMessageStream();
    }
    
    /**
     * Builds the argument list: classpath, class and method, followed by "key = value" triples. In
     * stack mode, "-b" repeats the class and method, the cost model is ncalls and show_rf is set
     * to yes; otherwise the cost model is heap.
     */
    private List<String> setExec(String method)
    {    	
        List<String> exec = new ArrayList<String>();
        exec.add("costa");
        
        exec.add("-cp");
        exec.add(classPath);
        exec.add("-c");
        exec.add(classDeclaration);
        exec.add("-m");
        exec.add(method);
        if (stack)
        {
            exec.add("-b");
            exec.add(classDeclaration);
            exec.add(method);
        }
        
        exec.add("cost_model");
        exec.add("=");
        if (stack)
        	exec.add("ncalls");
        else
        	exec.add("heap");
        
        exec.add("memory_unit");
        exec.add("=");
        exec.add("symbolic");
        
        exec.add("-v");
        exec.add("0");
        
        exec.add("go_into_java_api");
        exec.add("=");
        exec.add("true");
        
        if (stack)
        {
            exec.add("show_rf");
            exec.add("=");
            exec.add("yes");
        }
                
        exec.add("enable_field_sensitive");
        exec.add("=");
        exec.add("trackable");
        
        exec.add("enable_liveVariables");
        exec.add("=");
        exec.add("true");
        
        exec.add("enable_escape");
        exec.add("=");
        exec.add("true");
        
        exec.add("disj_neq_op");
        exec.add("=");
        exec.add("true");
        
        exec.add("always_load_super_classes");
        exec.add("=");
        exec.add("yes");
        
        exec.add("static_initializers");
        exec.add("=");
        exec.add("true");
        
        exec.add("enable_sharing");
        exec.add("=");
        exec.add("topdown");
        
        return exec;
    }
    
    
    /**
     * Removes the head method and analyses it. An empty queue makes poll return null and this
     * throws, so check hasNext first. Standard and error output are read together, up to end of
     * stream.
     */
    public String next() throws IOException
    {
    	String methodSignature = methods.poll().getMethodSignature(false);
    	console.println("Analysing method " + methodSignature + " with COSTA using the following command:");
    	List<String> exec = setExec(methodSignature);
    	
    	ConsoleMessager.printCollectionToConsole(console, exec, ' ');
    	
    	List<String> output = new LinkedList<String>();
    	
    	String[] execStr = new String[exec.size()];
    	exec.toArray(execStr);
    	
    	// Error output is merged into standard output, so a single reader drains both streams
    	// until the process closes them.
    	Process p = new ProcessBuilder(execStr).redirectErrorStream(true).start();
    	Scanner scan = new Scanner(p.getInputStream());
    	
    	while(scan.hasNext())
    	{
    		output.add(scan.nextLine());
    	}		
    	scan.close();
    	
    	ConsoleMessager.printCollectionToConsole(console, output, '\n');
    	
        // The search key joins the class name and the unprefixed signature with an underscore, for
        // example "a/b/Foo_size()I".
        return parse(output, classDeclaration+"_"+methodSignature);
    }
    
    public Method getNextMethod(){
    	return methods.peek();
    }
    
    public boolean hasNext(){
    	if (methods.size() > 0)
    		return true;
    	
    	return false;
    }
    
    /**
     * Takes the line after the first "Upper Bound for '<key>'" line and drops its last
     * space-separated word, so a next line "2*n+1 x" gives "2*n+1". Heap mode stops at that match.
     * Stack mode keeps scanning, and the first "Ranking function:" line, with its prefix removed,
     * becomes the result and ends the loop, whether or not a bound was found before it. With no
     * match, the result is "fail!".
     */
    public String parse(List<String> output, String methodSignature){
    	
    	String result = null;
    	
    	for(int index = 0; index < output.size(); ++index){
    		if(output.get(index).contains("Upper Bound for '"+methodSignature+"'")){
    			
    			result = output.get(index+1);
    			int lastSpace = result.lastIndexOf(' ');
    			result = result.substring(0, lastSpace);
    			
    			// in stack mode keep looking for the ranking function
    			if (!stack)
    			    break;
    		}
    		else if (stack && output.get(index).contains("Ranking function:"))
    		{
                result = output.get(index).replace("Ranking function: ", "");
                break;
    		}
    		
    	}
    	
    	if(result == null){
    		return "fail!";
    	}
    	
    	System.out.println(result);
    	return result;
    }
}
