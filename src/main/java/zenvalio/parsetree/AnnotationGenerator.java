/*
 * Attaches a decreases clause, plus default assignable and loop_invariant clauses, to a loop, and
 * adds matching ensures (and optionally assignable) clauses to the method that contains it. Every
 * public overload leads to the seven-argument annotate. That method first rewrites the loop's
 * specification list through ParseTreeWrapper and only then, if that worked, edits the method's
 * specification cases. The Polynomial and PiecewisePolynomial overloads turn their argument into a
 * JML expression and supply their variable names as the assignable list. All nodes are built with
 * the JmlTree.Maker registered for the given context.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;

import java.util.List;

import zenvalio.PiecewisePolynomial;
import zenvalio.Polynomial;

import org.jmlspecs.openjml.JmlToken;
import org.jmlspecs.openjml.JmlTree;

public abstract class AnnotationGenerator {

    /**
     * Annotates {@code loop}.<br>
     * If the loop has no assignable clause yet, one is added for every variable in {@code assignable}. If the loop
     * has no loop invariant yet, {@code loop_invariant true} is added. A decreases clause with {@code decreases} is
     * added; if the loop already has a decreases clause, the annotation fails.<br>
     * Lastly the method declaration {@code meth} is annotated by adding, if not present yet, an ensures true; clause to
     * the specs.
     * @param decreases Decreases expression
     * @param assignable List of variables that are assigned to in the loop
     * @param meth Method declaration containing the loop
     * @param loop Loop to be annotated
     * @param context Context of the source
     * @return Whether annotation was successful
     */
    public static boolean annotate(JCTree.JCExpression decreases, List<String> assignable,
                                   JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop, Context context) {
        // Defaults: the loop gets assignable clauses, the method gets no assignable \everything,
        // and an existing decreases clause makes the call return false.
        return annotate(decreases, assignable, meth, loop,
                context, false, false);
    }

    public static boolean annotate(JCTree.JCExpression decreases, List<String> assignable,
                                   JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop,
                                   Context context, boolean correct, boolean overwriteDecreases) {
        // The method is edited only after the loop annotation succeeds, so a false result leaves
        // both the loop and the method specification as they were.
        if (annotateLoop(decreases, assignable, loop, context, correct, overwriteDecreases)) {
            annotateMethod(meth, context, correct);
            return true;
        }
        return false;
    }

    public static boolean annotate(Polynomial p, JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop,
                                   Context context, boolean correct, boolean overwriteDecreases) {
        // The polynomial becomes the decreases expression, and its variables' full names become
        // the assignable list.
        return annotate(p.toJCExpression(context), p.getVariables().getFullNames(), meth, loop, context,
                correct, overwriteDecreases);
    }

    public static boolean annotate(Polynomial p, JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop,
                                   Context context) {
        return annotate(p.toJCExpression(context), p.getVariables().getFullNames(), meth, loop, context);
    }

    public static boolean annotate(PiecewisePolynomial lbf, JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop,
                                   Context context, boolean correct, boolean overwriteDecreases) {
        // The piecewise polynomial is rendered as a single decreases expression, and its
        // getUniqueVariables result supplies the assignable list.
        return annotate(lbf.asDecreasesClause(context), lbf.getUniqueVariables(), meth, loop, context,
                correct, overwriteDecreases);
    }

    public static boolean annotate(PiecewisePolynomial lbf, JmlTree.JmlMethodDecl meth, JCTree.JCStatement loop,
                                   Context context) {
        return annotate(lbf.asDecreasesClause(context), lbf.getUniqueVariables(), meth, loop, context);
    }


    /**
     * Builds one spec case holding ensures true, plus assignable \everything when correct is set.
     * It installs that case when the method has no specs or no cases; otherwise it edits the
     * existing cases in place rather than adding the new one.
     */
    private static void annotateMethod(JmlTree.JmlMethodDecl meth, Context context, boolean correct) {
        JmlTree.Maker M = JmlTree.Maker.instance(context);
        JCTree.JCExpression post = M.Ident("true");
        JmlTree.JmlMethodClause mcpost = M.JmlMethodClauseExpr(JmlToken.ENSURES, post);
        // Defensive assign clause:
        JmlTree.JmlMethodClause mcassign = M.JmlMethodClauseExpr(JmlToken.ASSIGNABLE, M.JmlSingleton(JmlToken.BSEVERYTHING));
        com.sun.tools.javac.util.List<JmlTree.JmlMethodClause> clausesPost = com.sun.tools.javac.util.List.of(mcpost);
        com.sun.tools.javac.util.List<JmlTree.JmlMethodClause> clausesAssign = com.sun.tools.javac.util.List.of(mcassign);
        com.sun.tools.javac.util.List<JmlTree.JmlMethodClause> clausesPostAndAssign = com.sun.tools.javac.util.List.of(mcpost, mcassign);
        final JmlTree.JmlSpecificationCase jmlc;
        if (correct) {
            jmlc = M.JmlSpecificationCase(null, false, null, null, clausesPostAndAssign);
        } else {
            jmlc = M.JmlSpecificationCase(null, false, null, null, clausesPost);
        }
        com.sun.tools.javac.util.List<JmlTree.JmlSpecificationCase> cases = com.sun.tools.javac.util.List.of(jmlc);
        if (meth.cases == null) {
            meth.cases = M.JmlMethodSpecs(cases);
        } else {
            if (meth.cases.cases == null) {
                meth.cases.cases = cases;
            } else {
                com.sun.tools.javac.util.List<JmlTree.JmlSpecificationCase> caseList = meth.cases.cases;
                // Cases are visited in order until one has null clauses; a case whose first clause
                // has a null token is passed over unchanged.
                if (caseList.head != null && caseList.head.clauses != null) {
                    do {
                        com.sun.tools.javac.util.List<JmlTree.JmlMethodClause> clauseList = caseList.head.clauses;
                        if (clauseList.head != null && clauseList.head.token != null) {
                            boolean foundPost = false;
                            boolean foundAssign = false;
                            // javac lists end in an empty node whose tail is null, so stopping
                            // when the tail is null still checks every real clause. For [ensures,
                            // requires] the body runs for ensures, then for requires, then
                            // clauseList is the empty node and the loop ends.
                            do {
                                if (clauseList.head.token == JmlToken.ENSURES) {
                                    foundPost = true;
                                } else if (clauseList.head.token == JmlToken.ASSIGNABLE) {
                                    foundAssign = true;
                                }
                                clauseList = clauseList.tail;
                            } while (clauseList.tail != null);
                            if (!foundPost) {
                                caseList.head.clauses = caseList.head.clauses.appendList(clausesPost);
                            }
                            // A case with no behavior keyword is lightweight; only such cases get
                            // the extra assignable \everything, and only when correct is set.
                            boolean lightWeightSpec = (caseList.head.token == null);
                            if (lightWeightSpec && !foundAssign && correct) {
                                caseList.head.clauses = caseList.head.clauses.appendList(clausesAssign);
                            }
                        }
                        caseList = caseList.tail;
                    } while (caseList != null && caseList.head != null && caseList.head.clauses != null);
                }
            }
        }
    }

    /**
     * Returns false without writing anything back when a decreases clause exists and
     * overwriteDecreases is false; until setLoopSpecs, appended clauses live only in the local
     * list.
     */
    private static boolean annotateLoop(JCTree.JCExpression decreases, List<String> assignable, JCTree.JCStatement loop, Context context, boolean correct, boolean overwriteDecreases) {
        JmlTree.Maker M = JmlTree.Maker.instance(context);
        com.sun.tools.javac.util.List<JmlTree.JmlStatementLoop> specs = ParseTreeWrapper.getLoopSpecs(loop);
        boolean containsInvariant = false;
        boolean containsAssignables = false;
        boolean containsDecreases = false;
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).token == JmlToken.LOOP_INVARIANT) {
                containsInvariant = true;
            } else if (specs.get(i).token == JmlToken.ASSIGNABLE) {
                containsAssignables = true;
            } else if (specs.get(i).token == JmlToken.DECREASES) {
                containsDecreases = true;
            }
        }
        if (!containsAssignables && !correct) {
            // No assignable clause is added to the loop when it is annotated as correct.
            for (String var : assignable) {
                JmlTree.JmlStatementLoop assorig =
                        M.JmlStatementLoop(JmlToken.ASSIGNABLE, M.Ident(var.replaceAll("\\[.*\\]", "[*]")));
                specs = specs.append(assorig);
            }
        }
        // New clauses go after the existing ones in the order assignable, invariant, decreases.
        if (!containsInvariant) {
            specs = specs.append(M.JmlStatementLoop(JmlToken.LOOP_INVARIANT, M.Literal(true)));
        }
        JmlTree.JmlStatementLoop decr = M.JmlStatementLoop(JmlToken.DECREASES, decreases);
        if (containsDecreases) {
            if (!overwriteDecreases) {
                return false;
            }
            // Every existing decreases entry is replaced by decr at the same position; since javac
            // lists are immutable, the list is copied to an array, patched and rebuilt.
            for (int i = 0; i < specs.size(); i++) {
                if (specs.get(i).token == JmlToken.DECREASES) {
                    JmlTree.JmlStatementLoop[] specArray = specs.toArray(new JmlTree.JmlStatementLoop[specs.size()]);
                    specArray[i] = decr;
                    specs = com.sun.tools.javac.util.List.from(specArray);
                }
            }
        } else {
            specs = specs.append(decr);
        }
        // Storing the rebuilt list is what makes the changes visible on the loop.
        ParseTreeWrapper.setLoopSpecs(loop, specs);
        return true;
    }
}
