package zenvalio;

import Jama.Matrix;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.Context;

import java.util.ArrayList;
import java.util.List;

import org.jmlspecs.openjml.JmlTree;

/**
 * Polynomial in n variables with degree at most d.
 */
public class Polynomial {

    private VarInfo variables;

    /**
     * Each inner list holds one exponent per variable, in the order of variables. Row i of
     * coefficients belongs to monomial i.
     */
    private List<List<Integer> > exponents; // list of exponents for each monomial

    private Matrix coefficients;

    /**
     * When step is greater than 1, the value is the polynomial divided by step.
     */
    private int step; // number of iterations divided by step

    public Polynomial(VarInfo variables, List<List<Integer> > exponents, Matrix coefficients, int step) {

        this.exponents = exponents;
        this.coefficients = coefficients;
        this.step = step;
        this.variables = variables;
    }

    public Polynomial(VarInfo variables, List<List<Integer> > exponents, Matrix coefficients) {

        this(variables, exponents, coefficients, 1);
    }

    public VarInfo getVariables() {
        return variables;
    }

    /**
     * @return the step
     */
    public int getStep() {
        return step;
    }

    /**
     * Creates the polynomial that represents an undefined bound.
     */
    public static Polynomial undefined() {

        // The undefined marker is null variables, a single empty exponent list and coefficient -1.
        // isUndefined checks for exactly this shape.
        List<List<Integer> > exponentList = new ArrayList<List<Integer> >();
        exponentList.add(new ArrayList<Integer>());
        return new Polynomial(null, exponentList, new Matrix(1, 1, -1));
    }

    public boolean isUndefined() {

        if (variables == null &&
                exponents.size() == 1 && exponents.get(0).size() == 0 &&
                coefficients.get(0, 0) == -1) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Converts the polynomial into a readable string. UNDEFINED is returned if polynomial.isUndefined() = true.
     *
     * @return Polynomial as a String.
     */
    @Override
    public String toString() {

        if (isUndefined())
            return "UNDEFINED";

        // go through matrix and convert to string representation of polynomial
        String text = "";

        for (int i = 0; i < exponents.size(); i++) {
            text = text.concat(String.valueOf(coefficients.get(i, 0)));
            for (int j = 0; j < exponents.get(i).size(); j++)
                if (exponents.get(i).get(j) != 0) {
                    text = text.concat("(" + variables.getFullName(j) + "^" +
                                       exponents.get(i).get(j) + ")");
                }

            if (i < exponents.size() - 1) {
                text = text.concat(" + ");
            }
        }


        if (step > 1)
            text = "(" + text + ") / " + step;

        return text;
    }

    public JCTree.JCExpression toJCExpression(Context context) {

        JmlTree.Maker M = JmlTree.Maker.instance(context);

        if (isUndefined())
            return M.Literal(-1);

        List<JCTree.JCExpression> plus = new ArrayList<JCTree.JCExpression>();
        List<JCTree.JCExpression> min = new ArrayList<JCTree.JCExpression>();

        for (int i = 0; i < exponents.size(); i++) {
            // Coefficients are rounded up to int. For example, 0.5 becomes 1, and -0.5 becomes 0,
            // so that term is dropped.
            int coef = (int)Math.ceil(coefficients.get(i, 0));

            if (coef == 0)
                continue;

            JCTree.JCExpression term = null;
            // A literal is written only for magnitudes above 1, or as 1 for index 0. This gives a
            // term with no variable factor an expression. Other coefficients of ±1 stay implicit.
            if (coef >= -1 && (coef != -1 || i != 0)) {
                if (coef > 1 || (coef == 1 && i == 0))
                    term = M.Literal(coef);
            } else
                term = M.Literal(Math.abs(coef));
            for (int j = 0; j < exponents.get(i).size(); j++) {
                JCTree.JCIdent var = M.Ident(variables.getFullName(j));
                // A variable appears once per unit of its exponent, so x^2 becomes x * x.
                for (int k = 0; k < exponents.get(i).get(j); k++)
                    if (term == null)
                        term = var;
                else
                    term = M.Binary(JCTree.Tag.MUL, term, var); // multiplication
            }

            // The sign goes into the choice of list, and the term itself holds the magnitude.
            if (coef > 0)
                plus.add(term);
            else
                min.add(term);
        }

        JCTree.JCExpression result;

        // With no positive terms, the first negative term is negated and the rest are subtracted.
        // Example: -(2 * x) - 3.
        if (plus.size() == 0) {
            if (min.size() == 0)
                return M.Literal(0);

            result = M.Unary(JCTree.Tag.NEG, min.get(0)); // negation
            for (int i = 1; i < min.size(); i++)
                result = M.Binary(JCTree.Tag.MINUS, result, min.get(i)); // subtraction
        } else {
            result = plus.get(0);
            for (int i = 1; i < plus.size(); i++)
                result = M.Binary(JCTree.Tag.PLUS, result, plus.get(i)); // addition
            for (JCTree.JCExpression term : min)
                result = M.Binary(JCTree.Tag.MINUS, result, term); // subtraction
        }


        // The division applies to the whole sum.
        if (step > 1)
            return M.Binary(JCTree.Tag.DIV, result, M.Literal(step)); // division
        else
            return result;


    }

    public int findDenominator() {
        // Finds the smallest factor in 1..999 that makes every coefficient an exact integer.
        // Returns 1 if none does. Example: coefficients 0.5 and 0.25 give 4.
        for (int i = 1; i < 1000; i++) {
            if (this.isDenom(i, 0.0))
                return i;

        }

        return 1;
    }

    private boolean isDenom(int factor, double maxdev) {
        for (double coef : this.coefficients.getRowPackedCopy()) {
            double prod = coef * factor;
            if (!this.isInteger(prod, maxdev))
                return false;

        }
        return true;
    }

    public boolean checkStep(int step) {
        // Uses a tolerance of 0.01, looser than the exact check in findDenominator.
        return this.isDenom(step, 0.01);
    }

    private boolean isInteger(double d, double maxdev) {
        if (Math.abs(Math.round(d) - d) <= maxdev)
            return true;
        else
            return false;
    }

    /**
     * @return true, iff the polynomial has step == 1 and all coefficients are of integer value.
     */
    public boolean allIntegerCoefficients() {

        if (step != 1)
            return false;

        for (double coef : this.coefficients.getRowPackedCopy()) {
            if (!isInteger(coef, 0))
                return false;
        }

        return true;
    }

    /**
     * Applies a step to the polynomial (e.g. x = x + step). The resulting polynomial may have non-integer coefficients.
     */
    public void applyStep(int step) {
        this.step = step;
        // Scales the coefficients so that dividing by step gives the old value back. Example: 1.5
        // with step 2 becomes 3, which is then divided by 2.
        this.coefficients = this.coefficients.times(step);
    }

    /**
     * Adds step - 1 to the polynomial so that the division by step rounds up.
     */
    public void ceil() {
        // Makes the integer division round up. With step 3, (7 + 2) / 3 = 3.
        if (step > 1)
            this.add(step - 1);

    }

    /**
     * Adds n to the polynomial.
     */
    public void add(int n) {
        // Assumes row 0 is the constant monomial, as generate_tuples puts it first.
        this.coefficients.set(0, 0, this.coefficients.get(0, 0) + n);
    }

    /**
     * Increases the coefficients of the polynomials to be an upper bound of this and p.
     */
    public void maximizePoly(Polynomial p) {

        // Takes the element-wise maximum in place. p's matrix must be at least as large as this
        // one.
        for (int j = 0; j < coefficients.getColumnDimension(); j++) {
            for (int i = 0; i < coefficients.getRowDimension(); i++) {
                if (p.coefficients.get(i, j) > this.coefficients.get(i, j)) {
                    this.coefficients.set(i, j, p.coefficients.get(i, j));
                }
            }
        }

    }

    /**
     * @return true if p1 and p2 have any common variables, false otherwise.
     */
    private static boolean shareVars(Polynomial p1, Polynomial p2) {
        for (String vp1 : p1.getVariables().getFullNames())
            for (String vp2 : p2.getVariables().getFullNames())
                if (vp1.equals(vp2))
                    return true;
        return false;
    }

    /**
     * Takes a single value (used to replace all variables in the polynomial) and evaluates the polynomial.
     */
    private double evaluateWithEqualValues(double val) {
        if (this.isUndefined())
            return -1;

        double result = 0;
        for (int i = 0; i < exponents.size(); i++) {
            double term = this.coefficients.get(i, 0);
            for (int j = 0; j < exponents.get(i).size(); j++) {
                term *= Math.pow(val, exponents.get(i).get(j));
            }
            result += term;
        }
        if (this.step > 1)
            result /= this.step;

        return result;
    }

    /**
     * Finds and returns the upper bound of all polynomials.
     */
    public static Polynomial bound(List<Polynomial> ps) {

        // find first polynomial that isn't undefined
        int i = 0;
        // Leading undefined entries are skipped. If every entry is undefined, the result is
        // undefined.
        while (i < ps.size() && ps.get(i).isUndefined()) {
            i++;
        }

        if (i >= ps.size())
            return Polynomial.undefined();

        if (ZenvaLioAnalyzer.DEBUG) {
            System.out.print("Comparing polynomials: ");
            for (Polynomial p : ps) {
                System.out.print( p + ", ");
            }
            System.out.print("\n");
        }

        // bnd is an element of ps, so the coefficient merge below changes that caller-owned
        // polynomial.
        Polynomial bnd = ps.get(i);
        for (i = i + 1; i < ps.size(); i++) {

            Polynomial pi = ps.get(i);
            if (pi.isUndefined()) // skip undefined polynomials
                continue;

            // check whether the two polynomials share a variable (if so, approximate the upper bound using one variable only)

            if (Polynomial.shareVars(bnd, pi)) {

                int val = 1;
                double evalpi, evalbnd;
                // Evaluates both at 1..9 until the values or the steps differ.
                do {
                    evalpi = pi.evaluateWithEqualValues(val);
                    evalbnd = bnd.evaluateWithEqualValues(val);
                    if(ZenvaLioAnalyzer.DEBUG) {
                        System.out.println("Eval of " + pi + " = " + evalpi);
                        System.out.println("Eval of " + bnd + " = " + evalbnd);
                    }
                } while (evalpi == evalbnd && pi.step == bnd.step && ++val < 10);

                // On equal values, the smaller step wins because its division yields more.
                if (evalpi > evalbnd || (evalpi == evalbnd && pi.step < bnd.step)) {
                    bnd = pi;
                }
            } else {
                // do coefficient comparison
                for(int row = 0; row < bnd.coefficients.getRowDimension(); ++row) {
                    for(int col = 0; col < bnd.coefficients.getColumnDimension(); ++col) {
                        if(pi.coefficients.get(row, col) > bnd.coefficients.get(row, col)) {
                            bnd.coefficients.set(row, col, pi.coefficients.get(row, col));
                        }
                    }
                }
            }
        } // end for

        return bnd;
    }

}
