/*
 * Compiles a given source text in a temporary directory, loads the resulting class and runs one of
 * its methods on integer test inputs, each call on its own thread with a time limit. The
 * constructor does the compile and reflective lookup once. doTests then turns each test node into
 * argument objects and collects the integer results in node order, matching the results array
 * PolynomialInterpolator takes. A call that gives no result in time raises
 * IndefiniteLoopException.
 */
package zenvalio;

import com.sun.tools.javac.Main;
import com.sun.tools.javac.tree.JCTree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import zenvalio.parsetree.TypeScanner;
import zenvalio.parsetree.UnsupportedTypeException;

public class TestingUnit {

    private int varCount;

    private List<JCTree.JCExpression> typeExpressions;

    private String source;

    private Object classInstance;

    private Method method;

    public TestingUnit(String packageName, String className, String methodName, VarInfo variables, String source, String[] classPath)
        throws ClassNotFoundException, InstantiationException,
        IllegalAccessException, NoSuchMethodException, IOException, CompilationException {

        // source must be set before compile, which writes this.source to disk.
        this.source = source;
        this.varCount = variables.size();
        this.typeExpressions = variables.getTypeExpressions();

        Class<?> compiledClass = this.compile(packageName, className, classPath);


        // Requires a public no-argument constructor; the method is found by the parameter classes
        // VarInfo reports, in variable order.
        this.classInstance = compiledClass.newInstance();
        this.method = compiledClass.getMethod(methodName,
                                              variables.getTypes().toArray(new Class[0]));

    }

    private Class<?> compile(String packageName, String className, String[] classPath)
        throws IOException, ClassNotFoundException, CompilationException {
        // class must be publically accessible

        File tempBin = File.createTempFile("ResAna" + className, "");

        // The temp file only reserves a unique name; it is deleted so a directory of that name can
        // be made in its place.
        tempBin.delete();

        try {

            tempBin.mkdir();
            File sourceFile = new File(tempBin, className + ".java");
            FileWriter writer = new FileWriter(sourceFile);
            writer.append(this.source);
            writer.close();

            String joinedClassPath = "";
            URL[] classPathURLs = new URL[classPath.length + 1];
            for (int i = 0; i < classPath.length; i++) {
                joinedClassPath = (joinedClassPath + classPath[i] + File.pathSeparator);
                classPathURLs[i + 1] = new File(classPath[i]).toURI().toURL();
            }
            // Slot 0 holds the output directory, so the loader searches the freshly compiled
            // classes ahead of the given class path entries.
            classPathURLs[0] = tempBin.toURI().toURL();



            String[] args = new String[] {"-nowarn", "-d", tempBin.getAbsolutePath(), "-cp", joinedClassPath, sourceFile.getAbsolutePath()};
            StringWriter errorBuffer = new StringWriter();
            Main.compile(args, new PrintWriter(errorBuffer));

            String errors = errorBuffer.toString();
            // With warnings suppressed by -nowarn, any text written by the compiler counts as
            // failure and is carried in the exception.
            if (errors.length() > 0)
                throw new CompilationException(errors);

            ClassLoader classPathLoader = new URLClassLoader(classPathURLs);

            packageName = packageName.trim();
            if (!packageName.isEmpty())
                packageName = packageName + '.';
            // A package "a.b" becomes "a.b." here, which prefixes the class names and, with dots
            // turned into separators, names the tempBin/a/b directory scanned next.
            Class<?> compiledClass = classPathLoader.loadClass(packageName + className);
            // Nested and helper classes are loaded too, while their class files still exist.
            for (File classFile : new File(tempBin, packageName.replace('.', File.separatorChar)).listFiles())
                if (classFile.getName().endsWith(".class"))
                    classPathLoader.loadClass(packageName + classFile.getName().replace(".class", ""));

            return compiledClass;

        }
        finally {
            // Runs on success and on failure, so the directory is removed even when compilation
            // throws.
            deleteDir(tempBin);
        }

    }

    /**
     * Deletes children depth-first and returns false at the first one that can't be removed,
     * leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                boolean success = deleteDir(child);
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public int[] doTests(List<int[]> testnodes)
        throws IllegalArgumentException, InvocationTargetException,
        IllegalAccessException, IndefiniteLoopException {

        int[] results = new int[testnodes.size()];
        for (int i = 0; i < testnodes.size(); i++) {

            Object[] varArgs = new Object[varCount];
            for (int k = 0; k < varCount; k++) {
                // Array parameters take the node value as their length, and every element is set
                // to that same value, so node value 3 yields a three-element array of 3s.
                if (this.typeExpressions.get(k) instanceof JCTree.JCArrayTypeTree) {
                    int num = testnodes.get(i)[k];
                    try {
                        Class<?> type = TypeScanner.toClass(((JCTree.JCArrayTypeTree)this.typeExpressions.get(k)).elemtype);
                    varArgs[k] = Array.newInstance(type, num);


                        for (int j = 0; j < num; j++) {
                            Array.set(varArgs[k], j, num);
                        }
                    } catch (UnsupportedTypeException e) {  // can't use arrays of this kind of type
                        // Element types TypeScanner can't map are reported as an illegal argument.
                        throw new IllegalArgumentException(e.toString());
                    }
                } else {
                    varArgs[k] = new Integer(testnodes.get(i)[k]);
                }
            }
            results[i] = this.executeMethod(varArgs);
        }
        return results;

    }

    private Integer executeMethod(Object[] varArgs)
        throws IllegalArgumentException, InvocationTargetException,
        IllegalAccessException, IndefiniteLoopException {

        if (varArgs.length != varCount) {
            throw new IllegalArgumentException("Incorrect number of values");
        }

        Object[] args = new Object[varCount];
        for (int i = 0; i < varCount; i++)
            args[i] = varArgs[i];

        // execute testing method
        MethodInvocationThread mt = new MethodInvocationThread(this.method, this.classInstance, args);
        mt.start();

        // Sleeps double from 2 ms: 2, 4, ..., 8192 ms, thirteen sleeps totalling 16382 ms, with a
        // result check after each. millisec grows by the already doubled interval, so it is 16380
        // after twelve sleeps and 32764 after the thirteenth.
        int interval = 2;

        for (int millisec = 0; millisec < 16384; millisec += interval) {
            try {
                Thread.sleep(interval);
                interval *= 2; // increase the interval
            } catch (InterruptedException e) {
            }

            // A returnVal of -1 is taken to mean no result yet.
            if (mt.returnVal != -1)
                break;

        }

        // Still -1 after the wait: the thread is stopped and the arguments are reported in the
        // exception.
        if (mt.returnVal == -1) {
            // stop execution if necessary
            mt.stop();
            throw new IndefiniteLoopException(args);
        }

        return mt.returnVal;
    }

    public String getSource() {
        return this.source;
    }

}
