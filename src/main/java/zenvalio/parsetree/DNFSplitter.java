/*
 * Turns one loop into several copies, each running on one piece of the original condition as split
 * by ConditionTransformer after conversion to DNF.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.List;

public class DNFSplitter {

    private ConditionTransformer ct;
    private Context context;

    public DNFSplitter(ParseTreeWrapper code) {
        this.ct = new ConditionTransformer(code.context());
        this.context = code.context();
    }

    public JCTree.JCExpression DNF(JCTree.JCExpression condition) {
        return ct.DNF(condition);
    }

    /**
     * A condition with n top-level disjuncts after DNF yields 2^n - 1 loops; while (a || b) yields
     * loops on a, b and b && a. The condition is cloned before DNF rewrites it.
     */
    public List<JCTree.JCStatement> split(JCTree.JCStatement loop) {
        List<JCTree.JCStatement> loops = new ArrayList<>();
        JCTree.JCExpression cond = ParseTreeWrapper.getLoopCondition(loop);
        if (cond == null) {
            // Loops without a condition, e.g. for(;;) { ...}, are treated as having the condition true.
            TreeMaker maker = TreeMaker.instance(context);
            cond = maker.Literal(true);
        }
        JCTree.JCExpression condDNF = ct.DNF((JCTree.JCExpression) cond.clone());
        List<JCTree.JCExpression> condlist = ct.splitOR(condDNF);
        for (JCTree.JCExpression newcond: condlist) {
            JCTree.JCStatement newloop = (JCTree.JCStatement) loop.clone();
            ParseTreeWrapper.setLoopCondition(newloop, newcond);
            loops.add(newloop);
        }
        return loops;
    }

}
