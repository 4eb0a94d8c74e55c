/*
 * Rewrites boolean javac expressions. DNF pushes negations down to the leaves and then distributes
 * && over ||. splitOR turns a disjunction into one conjunction per non-empty subset of its
 * disjuncts. Smaller helpers split a condition into its && or || operands and turn a negated
 * comparison into the opposite comparison. New nodes come from the JmlTree.Maker tied to the
 * constructor's context, while leaf subtrees from the input are reused inside the results.
 */
package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.List;

import zenvalio.ZenvaLioAnalyzer;

import org.jmlspecs.openjml.JmlTree;

/**
 * Transforms a given condition into DNF.
 */
public class ConditionTransformer {

    JmlTree.Maker M;

    public ConditionTransformer(Context context) {
        this.M = JmlTree.Maker.instance(context);
    }

    /**
     * Order matters: transformAux does not look inside parentheses, and distributeNegationsAux
     * removes the parentheses around && and || so that distribution reaches nested connectives.
     */
    public JCTree.JCExpression DNF(JCTree.JCExpression exp) {
        JCTree.JCExpression distr = distributeNegationsAux(exp, false);
        return transformAux(distr);
    }

    public JCTree.JCExpression distributeNegations(JCTree.JCExpression exp) {
        return distributeNegationsAux(exp, false);
    }

    /**
     * Counts only the || nodes on the top-level || spine; a || inside parentheses or under && is
     * not counted, which fits the parenthesis-free || trees that DNF returns.
     */
    public int getNumORs(JCTree.JCExpression exp) {
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) exp;
            return 1+getNumORs(or.lhs)+getNumORs(or.rhs);
        } else {
            return 0;
        }
    }

    /**
     * For n disjuncts this returns 2^n - 1 expressions; a || b yields a, b and b && a.
     */
    public List<JCTree.JCExpression> splitOR(JCTree.JCExpression exp) {
        List<JCTree.JCExpression> todo = splitORNaive(exp);
        List<List<JCTree.JCExpression>> subs = getAllSubsets(todo);
        List<JCTree.JCExpression> result = new ArrayList<>();
        for (List<JCTree.JCExpression> subset : subs) {
            result.add(combineANDs(subset));
        }
        if (ZenvaLioAnalyzer.DEBUG) {
            System.out.println("Disjunction-splitting done, found the following pieces: " + result);
        }

        return result;
    }

    /**
     * Builds subsets from the first element plus the subsets of the rest. The empty subset is
     * never produced, and the removals empty lst, so callers must pass a list they own. For [a, b]
     * the result is [a], [b], [b, a].
     */
    private <T> List<List<T>> getAllSubsets(List<T> lst) {
        List<List<T>> result = new ArrayList<>();
        if (!lst.isEmpty()) {
            T head = lst.remove(0);
            List<T> explist = new ArrayList<>();
            explist.add(head);
            result.add(explist);
            List<List<T>> subs = getAllSubsets(lst);
            result.addAll(subs);
            for (List<T> subset : subs) {
                List<T> copy = new ArrayList<>();
                for (T t : subset) {
                    copy.add(t);
                }
                copy.add(head);
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * Right-nests the conjunction, so [a, b, c] gives the tree a && (b && c); the list is consumed
     * and must not be empty.
     */
    private JCTree.JCExpression combineANDs(List<JCTree.JCExpression> exps) {
        if (exps.size() == 1) {
            return exps.get(0);
        } else {
            return M.Binary(JCTree.Tag.AND, exps.remove(0), combineANDs(exps));
        }
    }

    /**
     * Parentheses are looked through at every level, so (a || (b || c)) gives [a, b, c], and a
     * non-|| expression gives a one-element list.
     */
    public List<JCTree.JCExpression> splitORNaive(JCTree.JCExpression exp) {
        if (exp instanceof JCTree.JCParens) {
            JCTree.JCParens parens = (JCTree.JCParens) exp;
            return splitORNaive(parens.expr);
        }
        List<JCTree.JCExpression> l = new ArrayList<>();
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) exp;
            l.addAll(splitORNaive(or.lhs));
            l.addAll(splitORNaive(or.rhs));
        } else {
            l.add(exp);
        }
        return l;
    }

    public List<JCTree.JCExpression> splitAND(JCTree.JCExpression exp) {
        if (exp instanceof JCTree.JCParens) {
            JCTree.JCParens parens = (JCTree.JCParens) exp;
            return splitAND(parens.expr);
        }
        List<JCTree.JCExpression> l = new ArrayList<>();
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.AND) {
            JCTree.JCBinary and = (JCTree.JCBinary) exp;
            l.addAll(splitAND(and.lhs));
            l.addAll(splitAND(and.rhs));
        } else {
            l.add(exp);
        }
        return l;
    }

    /**
     * Outer parentheses are dropped. A negated comparison becomes its opposite, e.g. !(x < y)
     * becomes x >= y; any other negation is reported on standard output and returned unchanged.
     */
    public JCTree.JCExpression removeNeg(JCTree.JCExpression exp) {
        if (exp instanceof JCTree.JCParens) {
            JCTree.JCParens parens = (JCTree.JCParens) exp;
            return removeNeg(parens.expr);
        }
        if (exp instanceof JCTree.JCUnary && exp.getTag() == JCTree.Tag.NOT) {
            JCTree.JCUnary not = (JCTree.JCUnary) exp;
            try {
                return negateInequality(not.arg);
            } catch (Exception e) {
                System.out.println("Unable to remove negation around expression '" + not.arg + "', because it is not an (in)equality.\n");
                return not;
            }
        }
        return exp;
    }

    /**
     * Parentheses are kept around the result; anything other than the six comparison operators
     * throws, and removeNeg uses that as its signal.
     */
    private JCTree.JCExpression negateInequality(JCTree.JCExpression exp) throws Exception {
        if (exp instanceof JCTree.JCParens) {
            JCTree.JCParens parens = (JCTree.JCParens) exp;
            return M.Parens(negateInequality(parens.expr));
        }
        if (exp instanceof JCTree.JCBinary) {
            JCTree.JCBinary bin = (JCTree.JCBinary) exp;
            if (bin.getTag() == JCTree.Tag.LT) {
                return M.Binary(JCTree.Tag.GE, bin.lhs, bin.rhs);
            } else if (bin.getTag() == JCTree.Tag.GE) {
                return M.Binary(JCTree.Tag.LT, bin.lhs, bin.rhs);
            } else if (bin.getTag() == JCTree.Tag.LE) {
                return M.Binary(JCTree.Tag.GT, bin.lhs, bin.rhs);
            } else if (bin.getTag() == JCTree.Tag.GT) {
                return M.Binary(JCTree.Tag.LE, bin.lhs, bin.rhs);
            } else if (bin.getTag() == JCTree.Tag.EQ) {
                return M.Binary(JCTree.Tag.NE, bin.lhs, bin.rhs);
            } else if (bin.getTag() == JCTree.Tag.NE) {
                return M.Binary(JCTree.Tag.EQ, bin.lhs, bin.rhs);
            }
        }
        throw new Exception();
    }

    /**
     * inv is true under an odd number of enclosing !. Under it, De Morgan turns && into || and ||
     * into && of negated operands, e.g. !(x < 1 && y > 2) becomes !(x < 1) || !(y > 2). Every leaf
     * is wrapped in parentheses and keeps one ! only when inv is set, so !!a ends as (a).
     */
    private JCTree.JCExpression distributeNegationsAux(JCTree.JCExpression exp, boolean inv) {
        if (exp instanceof JCTree.JCParens) {
            JCTree.JCParens parens = (JCTree.JCParens) exp;
            return distributeNegationsAux(parens.expr, inv);
        }
        if (exp instanceof JCTree.JCUnary && exp.getTag() == JCTree.Tag.NOT) {
            JCTree.JCUnary not = (JCTree.JCUnary) exp;
            return distributeNegationsAux(not.arg, !inv);
        }
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.AND) {
            JCTree.JCBinary and = (JCTree.JCBinary) exp;
            // Wrapping an operand in ! and recursing with !inv reaches the operand with inv still
            // set, because the ! flips it back.
            if (inv) {
                return M.Binary(JCTree.Tag.OR, distributeNegationsAux(M.Unary(JCTree.Tag.NOT, and.lhs), !inv), distributeNegationsAux(M.Unary(JCTree.Tag.NOT, and.rhs), !inv));
            } else {
                return M.Binary(JCTree.Tag.AND, distributeNegationsAux(and.lhs, inv), distributeNegationsAux(and.rhs, inv));
            }
        }
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) exp;
            if (inv) {
                return M.Binary(JCTree.Tag.AND, distributeNegationsAux(M.Unary(JCTree.Tag.NOT, or.lhs), !inv), distributeNegationsAux(M.Unary(JCTree.Tag.NOT, or.rhs), !inv));
            } else {
                return M.Binary(JCTree.Tag.OR, distributeNegationsAux(or.lhs, inv), distributeNegationsAux(or.rhs, inv));
            }
        }
        exp = M.Parens(exp);
        if (inv) {
            return M.Unary(JCTree.Tag.NOT, exp);
        } else {
            return exp;
        }
    }

    /**
     * Distributes && over ||, expanding a's disjuncts before b's: (p || q) && r gives (p && r) ||
     * (q && r), with each conjunction wrapped in parentheses.
     */
    private JCTree.JCExpression pairs(JCTree.JCExpression a, JCTree.JCExpression b) {
        if (a instanceof JCTree.JCBinary && a.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) a;
            return M.Binary(JCTree.Tag.OR, pairs(or.lhs, b), pairs(or.rhs, b));
        } else if (b instanceof JCTree.JCBinary && b.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) b;
            return M.Binary(JCTree.Tag.OR, pairs(a, or.lhs), pairs(a, or.rhs));
        } else {
            return M.Parens(M.Binary(JCTree.Tag.AND, a, b));
        }
    }

    /**
     * Works bottom-up, so both operands are already in DNF before an && is distributed; an && with
     * no || below it is rebuilt unchanged.
     */
    private JCTree.JCExpression transformAux(JCTree.JCExpression exp) {
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.AND) {
            JCTree.JCBinary and = (JCTree.JCBinary) exp;
            JCTree.JCExpression lhs = transformAux(and.lhs);
            JCTree.JCExpression rhs = transformAux(and.rhs);
            if ((lhs instanceof JCTree.JCBinary && lhs.getTag() == JCTree.Tag.OR) || (rhs instanceof JCTree.JCBinary && rhs.getTag() == JCTree.Tag.OR)) {
                return pairs(lhs, rhs);
            } else {
                return M.Binary(JCTree.Tag.AND, lhs, rhs);
            }
        }
        if (exp instanceof JCTree.JCBinary && exp.getTag() == JCTree.Tag.OR) {
            JCTree.JCBinary or = (JCTree.JCBinary) exp;
            return M.Binary(JCTree.Tag.OR, transformAux(or.lhs), transformAux(or.rhs));
        }
        return exp;
    }

}
