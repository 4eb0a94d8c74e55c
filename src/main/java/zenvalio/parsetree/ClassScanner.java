/*
 * Collects the class declarations reached by scanning a parse tree, in visit order, using a fresh
 * scanner for each getClasses call.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

public class ClassScanner extends JmlTreeScanner implements IJmlVisitor {

    private List<JmlTree.JmlClassDecl> classes;

    public ClassScanner() {
        this.classes = new ArrayList<JmlTree.JmlClassDecl>();
    }

    public static List<JmlTree.JmlClassDecl> getClasses(JCTree tree) {
        ClassScanner scanner = new ClassScanner();
        scanner.scan(tree);
        return scanner.classes;
    }

    /**
     * Not calling the superclass visit leaves the class body unscanned, so nested classes are not
     * collected.
     */
    @Override
    public void visitJmlClassDecl(JmlTree.JmlClassDecl tree) {
        classes.add(tree);
    }

}
