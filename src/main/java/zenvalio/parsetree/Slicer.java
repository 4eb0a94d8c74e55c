package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;

import java.util.List;

import zenvalio.VarInfo;

import org.jmlspecs.openjml.JmlTreeScanner;

/**
 * Ensures that loops do not assign a value to their iterator.
 * 
 */
public class Slicer extends JmlTreeScanner {
    
    /** List of variables which should not be assigned */
    private final List<String> vars;
    
    /** Holds whether the variable was assigned in loop */
    private boolean assigned;
    
    /**
     * Creates a slicer with a list of variables, so the slicer
     * can ensure the list of variables is not assigned a value
     * 
     * @param vars      list of variables the slicer instance cares about
     */
    private Slicer(List<String> vars) {
        this.vars = vars;
        this.assigned = false;
    }
    
    /**
     * Attempts to 'slice' a loop for further analysis. A slice
     * at this point, is really just checking to see if it is safe
     * to omit the body of the loop without affecting the bound.
     * It is safe to omit the body if the iterator is not assigned
     * a new value
     * 
     * @param loop              loop to 'slice'
     * @param code              root of parse tree
     * @param classIndex        index of the class the loop is in
     * @param methIndex         index of the method the loop is in
     * @return                  true if the loop was successfully sliced
     * @throws UnsupportedTypeException if any of the relevant variables for the slice
     *                          have a type other than integer for boolean
     * @throws UndeclaredVariableException      if there is an error in fetching the types
     *                          for variables
     */
    public static boolean slice(JCTree.JCStatement loop, ParseTreeWrapper code, int classIndex, int methIndex)
            throws UnsupportedTypeException, UndeclaredVariableException {
        JCTree.JCExpression cond = ParseTreeWrapper.getLoopCondition(loop);
        
        // Find all the undeclared variables, load types, and store 'full names'
        // of those variables in the slicer instance itself
        VarInfo varInfo = VariableScanner.getUndeclaredVars(cond);
        varInfo.loadTypes(code, classIndex, methIndex);
        for (Class clazz : varInfo.getTypes()) {
            // Any class-typed or array variable in the condition stops the slice, and the loop
            // body is kept as it is.
            if (!clazz.isPrimitive() | clazz.isArray())
                return false;
        }
        // Only the names collected from the condition are watched, so writes to other variables in
        // the body never block the slice.
        Slicer slicer = new Slicer(varInfo.getFullNames());
        
        // Run the slicer on the loop body
        JCTree.JCStatement body = ParseTreeWrapper.getLoopBody(loop);
        if (!slicer.isAssigned(body)) {
            // The loop tree is changed in place: its body becomes an empty statement, so later
            // passes over this loop see no body at all.
            JCTree.JCSkip omitted = TreeMaker.instance(code.context()).Skip();
            ParseTreeWrapper.setLoopBody(loop, omitted);
            return true;
        }
        return false;
    }
    
    /**
     * Determines if any of the monitored variables are assigned a value
     * 
     * @param statement     loop body to 'slice'
     * @return              true if the variable is assigned, false otherwise
     */
    private boolean isAssigned(JCTree.JCStatement statement) {
        // Reset so a result from an earlier scan on this instance cannot carry over.
        assigned = false;
        scan(statement);
        return assigned;
    }
    
    /**
     * Checks assignment and sees if the lhs of the assignment
     * is part of our monitored variables
     * 
     * @param lhs       left hand side of an assignment
     */
    private void checkVars(JCTree.JCExpression lhs) {
        // Only a plain name on the left counts; a field access or an array element as target is
        // not matched against the watched names.
        if (lhs instanceof JCTree.JCIdent) {
            JCTree.JCIdent ident = (JCTree.JCIdent) lhs;
            if (vars.contains(ident.name.toString()))
                assigned = true;
        }
    }
    
    // Visitors
    // -----------------------------------------------------------------------
    
    @Override
    public void visitAssign(JCTree.JCAssign tree) {
        checkVars(tree.lhs);
        // Children are still scanned, so a nested assignment in the right side can also mark a
        // watched variable.
        super.visitAssign(tree);
    }
    
    @Override
    public void visitAssignop(JCTree.JCAssignOp tree) {
        checkVars(tree.lhs);
        super.visitAssignop(tree);
    }
    
    @Override
    public void visitBreak(JCTree.JCBreak tree) {
        // Break, return and continue count as assignments, so a body that can leave the loop or
        // skip part of an iteration is never omitted.
        assigned = true;
    }
    
    @Override
    public void visitReturn(JCTree.JCReturn tree) {
        assigned = true;
    }
    
    @Override
    public void visitContinue(JCTree.JCContinue tree) {
        assigned = true;
    }

    @Override
    public void visitUnary(JCTree.JCUnary tree) {
        // Only these four kinds write their operand; any other unary operator only reads it and is
        // ignored.
        switch (tree.getKind()) {
            case POSTFIX_INCREMENT:
                checkVars(tree.arg);
                break;
            case POSTFIX_DECREMENT:
                checkVars(tree.arg);
                break;
            case PREFIX_INCREMENT:
                checkVars(tree.arg);
                break;
            case PREFIX_DECREMENT:
                checkVars(tree.arg);
                break;
            default:
                break;
        }
        super.visitUnary(tree);
    }
}
