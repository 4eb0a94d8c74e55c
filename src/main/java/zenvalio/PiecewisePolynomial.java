/*
 * Holds a bound made of pieces, each a condition expression paired with the Polynomial at the same
 * index in two parallel lists. It turns them into one nested conditional expression for a
 * decreases clause. Pieces are appended through the constructors or add, and that order decides
 * which condition is tested first.
 */
package zenvalio;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.JmlTree;

public class PiecewisePolynomial {
    /**
     * Parallel to polynomials: the condition at index i guards the polynomial at index i, so both
     * lists must keep equal length.
     */
    private List<JCTree.JCExpression> conditions;

    private List<Polynomial> polynomials;

    public PiecewisePolynomial(List<JCTree.JCExpression> conditions, List<Polynomial> polynomials) {
        assert conditions.size() == polynomials.size();
        this.conditions = conditions;
        this.polynomials = polynomials;
    }

    public PiecewisePolynomial() {
        this(new ArrayList<JCTree.JCExpression>(), new ArrayList<Polynomial>());
    }

    public PiecewisePolynomial(JCTree.JCExpression condition, Polynomial polynomial) {
        this();
        this.add(condition, polynomial);
    }

    public boolean add(JCTree.JCExpression condition, Polynomial polynomial) {
        boolean conditionAdded = this.conditions.add(condition);
        boolean polynomialAdded = this.polynomials.add(polynomial);
        if (conditionAdded && polynomialAdded)
            return true;
        else
            return false;
    }

    /**
     * Empty means no piece was ever added, so no bound is known.
     */
    public boolean isUndefined() {
        if (this.conditions.isEmpty() || this.polynomials.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Folds from the last piece back to the first, so two pieces read c0 ? p0 : (c1 ? p1 : 0). The
     * earliest added condition wins, and 0 is the value when none holds.
     */
    public JCTree.JCExpression asDecreasesClause(Context context) {
        assert conditions.size() == polynomials.size();
        JmlTree.Maker M = JmlTree.Maker.instance(context);

        JCTree.JCExpression decr = M.Literal(0);
        for (int i = conditions.size() - 1; i >= 0; i--) {
            decr = M.Conditional(conditions.get(i),
                                 polynomials.get(i).toJCExpression(context),
                                 decr);
        }
        return decr;
    }

    public int numPieces() {
        assert conditions.size() == polynomials.size();
        return conditions.size();
    }

    /**
     * Collects full variable names across all pieces in first-seen order, skipping repeats; e.g.
     * pieces over (n, m) and (m, k) give [n, m, k].
     */
    public List<String> getUniqueVariables() {

        List<String> vars = new ArrayList<String>();
        for (Polynomial p : polynomials) {

            for (String var : p.getVariables().getFullNames())
                if (!vars.contains(var))
                    vars.add(var);
        }

        return vars;
    }
}
