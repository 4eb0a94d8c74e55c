package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * Scanner class that collects all classes present in the code under scrutiny, with their name, fields and types.<br>
 * Fields are represented by a list of strings and the types of a list of expressions. The scanner will add all
 * classes to the underlying list as soon as a class declaration after the first is found. Therefore, the last class in
 * the list has to be added manually.
 */

public class ClassTypeScanner extends JmlTreeScanner implements IJmlVisitor {

    private ArrayList<CodeClass> classes;
    private String curClass;
    private ArrayList<String> curVars;
    private ArrayList<JCTree.JCExpression> curTypes;

    // Constructor, the class list, the name and the variable and type lists start out empty.
    private ClassTypeScanner() {
        this.classes = new ArrayList<CodeClass>();
        this.curClass = "";
        this.curVars = new ArrayList<String>();
        this.curTypes = new ArrayList<JCTree.JCExpression>();

    }

    /**
     * Final call to add the last seen class to the list.
     * Should only be called once the entire code has been scanned.
     */
    private void finish() {
        if (curClass != "") classes.add(new CodeClass(curClass, curVars, curTypes));
    }

    /**
     * Takes code and maps it to an ArrayList of CodeClass.
     * @param tree The parsetree
     */
    public static ArrayList<CodeClass> getTypes(JCTree tree) {
        // A fresh scanner is created per call because it keeps state across visits.
        ClassTypeScanner ts = new ClassTypeScanner();
        ts.scan(tree);
        ts.finish();
        ts.classes.trimToSize();
        return ts.classes;
    }

    /**
     * Only the first declaration of a name within the current class is recorded. A later field,
     * parameter or local with the same name keeps the first one's type.
     */
    public void visitJmlVariableDecl(JmlTree.JmlVariableDecl tree) {
        // Parameters are considered variables as well.
        if (!curVars.contains(tree.name.toString())) {
            curVars.add(tree.name.toString());
            curTypes.add(tree.vartype);
        }
        super.visitJmlVariableDecl(tree);
    }

    /**
     * Each new class declaration first closes the previous one. Variables therefore belong to the
     * most recently entered class in scan order, and finish closes the last class.
     */
    public void visitJmlClassDecl(JmlTree.JmlClassDecl that) {
        if (curClass != "") {
            classes.add(new CodeClass(curClass, curVars, curTypes));
            curVars.clear();
            curTypes.clear();
        }
        curClass = that.name.toString();
        super.visitJmlClassDecl(that);
    }

}
