package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;

import java.util.ArrayList;
import java.util.List;

import zenvalio.ZenvaLioAnalyzer;

import org.jmlspecs.openjml.IJmlVisitor;
import org.jmlspecs.openjml.JmlTree;
import org.jmlspecs.openjml.JmlTreeScanner;

/** Finds the step needed to calculate the loop bound
 * 
 */
public class StepFinder extends JmlTreeScanner implements IJmlVisitor {
    
    /** The step to find */
    private int step;
    
    /** The trust in the step: higher is better */
    private double trust;
    
    /** Variables used in the loop condition */
    private List<String> varsInCondition;
    
    /** Indicates the visitor is in the condition of a loop */
    private boolean inCondition;
    
    /** Indicates the visitor is in the for (;;) part of a for loop */
    private boolean inForUpdate;
    
    /** Indicates the visitor is in the body of the loop, where a nested loop's header is plain code */
    private boolean inBody;
    
    /** Private constructor; instances are only created by getStep */
    private StepFinder() {
        step = 0;
        trust = 0;
        varsInCondition = new ArrayList<>();
        inCondition = false;
        inForUpdate = false;
        inBody = false;
    }
    
    /**
     * Finds the step for a loop
     * 
     * @param loop  loop to find the step for
     * @return      step for the loop
     */
    public static int getStep(JCTree.JCStatement loop) {
        if (ZenvaLioAnalyzer.DEBUG) System.out.println("Trying to find step!");
        
        StepFinder finder = new StepFinder();
        finder.scan(loop);
        
        if (ZenvaLioAnalyzer.DEBUG) {
            if (finder.step > 0)
                System.out.println("Found step: " + finder.step);
            else
                System.out.println("Unable to find step, set to 1");
        }
        
        // A step of zero or less, including when nothing matched, is returned as 1.
        return finder.step > 0 ? finder.step : 1;
    }
    
    // Visitors
    // -----------------------------------------------------------------------
    
    @Override
    public void visitJmlWhileLoop(JmlTree.JmlWhileLoop tree) {
        // The condition is scanned first so its names are known before the body is examined; only
        // names seen in the condition of the loop itself, not of a nested loop, can give a step.
        inCondition = !inBody;
        scan(tree.cond);
        inCondition = false;
        inBody = true;
        scan(tree.body);
    }
    
    @Override
    public void visitJmlForLoop(JmlTree.JmlForLoop tree) {
        inCondition = !inBody;
        scan(tree.cond);
        inCondition = false;
        // A match in the update part of the loop itself gets trust 0.9 and always replaces the
        // current step.
        inForUpdate = !inBody;
        scan(tree.step);
        inForUpdate = false;
        inBody = true;
        scan(tree.body);
    }
    
    @Override
    public void visitJmlDoWhileLoop(JmlTree.JmlDoWhileLoop tree) {
        inCondition = !inBody;
        scan(tree.cond);
        inCondition = false;
        inBody = true;
        scan(tree.body);
    }
    
    @Override
    public void visitAssign(JCTree.JCAssign tree) {
        // Children are not scanned. Any other shape, or a literal that is not an Integer, throws
        // ClassCastException, which is ignored and leaves the step unchanged.
        try {
            JCTree.JCIdent ident = (JCTree.JCIdent) tree.lhs;
            if (varsInCondition.contains(ident.name.toString())) {
                JCTree.JCBinary bin = (JCTree.JCBinary) tree.rhs;
                if (bin.getTag() == JCTree.Tag.PLUS || bin.getTag() == JCTree.Tag.MINUS) {
                    JCTree.JCLiteral lit;
                    Integer stepInteger;
                    // The variable may be on either side, so i = i op 2 and i = 2 op i both give
                    // step 2.
                    if (bin.lhs instanceof JCTree.JCIdent
                            && ((JCTree.JCIdent) bin.lhs).name.equals(ident.name)) {
                        lit = (JCTree.JCLiteral) bin.rhs;
                        stepInteger = (Integer) lit.value;
                        if (inForUpdate) {
                            step = stepInteger;
                            trust = 0.9;
                        } else if (trust <= 0.5) {
                            step = stepInteger;
                            trust = 0.5;
                        }
                    } else if (bin.rhs instanceof JCTree.JCIdent
                            && ((JCTree.JCIdent) bin.rhs).name.equals(ident.name)) {
                        lit = (JCTree.JCLiteral) bin.lhs;
                        stepInteger = (Integer) lit.value;
                        if (inForUpdate) {
                            step = stepInteger;
                            trust = 0.9;
                        } else if (trust <= 0.5) {
                            step = stepInteger;
                            trust = 0.5;
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            
        }
    }
    
    @Override
    public void visitIdent(JCTree.JCIdent tree) {
        // Names are gathered only inside a condition, each at most once.
        if (inCondition && !varsInCondition.contains(tree.name.toString()))
            varsInCondition.add(tree.name.toString());
    }
    
    @Override
    public void visitAssignop(JCTree.JCAssignOp tree) {
        // Only two compound-assignment tags can give a step; the right side must be an integer
        // literal, as in i op= 3 giving step 3.
        if (tree.getTag() != JCTree.Tag.PLUS_ASG && tree.getTag() != JCTree.Tag.MINUS_ASG)
            return;
        try {
            JCTree.JCIdent ident = (JCTree.JCIdent) tree.lhs;
            if (varsInCondition.contains(ident.name.toString())) {
                JCTree.JCLiteral lit = (JCTree.JCLiteral) tree.rhs;
                Integer stepInteger = (Integer) lit.value;
                if (inForUpdate) {
                    step = stepInteger;
                    trust = 0.9;
                } else if (trust <= 0.5) {
                    step = stepInteger;
                    trust = 0.5;
                }
            }
        } catch (ClassCastException e) {
            
        }
    }
    
    @Override
    public void visitUnary(JCTree.JCUnary tree) {
        // Only increments and decrements give a step
        if (tree.getTag() != JCTree.Tag.POSTINC && tree.getTag() != JCTree.Tag.PREINC
                && tree.getTag() != JCTree.Tag.POSTDEC && tree.getTag() != JCTree.Tag.PREDEC)
            return;
        
        // Increment and decrement always give step 1, with the same trust rules as assignments.
        try {
            JCTree.JCIdent ident = (JCTree.JCIdent) tree.arg;
            if (varsInCondition.contains(ident.name.toString())) {
                if (inForUpdate) {
                    step = 1;
                    trust = 0.9;
                } else if (trust <= 0.5) {
                    step = 1;
                    trust = 0.5;
                }
            }
        } catch (ClassCastException e) {
            
        }
    }

    
}
