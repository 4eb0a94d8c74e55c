/*
 * Fits a polynomial of bounded total degree to measured results by solving a linear system. Each
 * test node becomes one matrix row holding the value of every monomial at that node, and the
 * results form the right-hand side. The constructor fixes the exponent tuples once, and generate
 * builds the rows from them and hands the same tuples to Polynomial with the solved coefficients,
 * so coefficient row i belongs to exponents.get(i). Test nodes and results are matched by index.
 */
package zenvalio;

import Jama.Matrix;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class PolynomialInterpolator {

    VarInfo variables;
    List<List<Integer> > exponents;
    int degree;
    List<int[]> testnodes;
    int[] results;

    public PolynomialInterpolator(VarInfo variables, int degree,
                                  List<int[]> testnodes, int[] results) {
        this.variables = variables;
        this.degree = degree;
        this.testnodes = testnodes;
        this.results = results;
        // With no variables only the constant monomial exists, so degree is forced to 0 and the
        // exponent list is one empty tuple.
        if (variables.size() == 0)
            this.degree = 0;
        this.exponents = generate_tuples(variables.size(), this.degree);
    }

    public Polynomial generate(PrintWriter pw) {
        // Zero results with variables present yields the undefined polynomial instead of an empty
        // system.
        if (this.results.length == 0 && this.variables.size() > 0)
            return Polynomial.undefined();

        double[][] res = new double[this.testnodes.size()][1];
        int[][] nodes = new int[this.testnodes.size()][this.variables.size()];
        double[][] dnodes = new double[this.testnodes.size()][this.variables.size()];

        for (int i = 0; i < this.testnodes.size(); i++) {
            res[i][0] = results[i];
            nodes[i] = this.testnodes.get(i);
            for (int j = 0; j < this.variables.size(); j++)
                dnodes[i][j] = this.testnodes.get(i)[j];
        }

        double[][] matrix = buildMatrix(this.variables.size(), this.degree, nodes);

        Matrix A = new Matrix(res);
        Matrix B = new Matrix(matrix);
        Matrix nodesMatrix = new Matrix(dnodes);
        // Jama solves B·x = A exactly for a square B and by least squares otherwise; B is square
        // when the node count equals binom(d + n, n), as buildMatrix asserts.
        Matrix coefficients = B.solve(A);


        if (pw != null) {
            pw.print("Input values:\n");
            nodesMatrix.print(pw, 8, 0);
            pw.print("Count:\n");
            A.print(pw, 8, 0);
        }

        return new Polynomial(this.variables, this.exponents, coefficients);
    }
    
    public Polynomial generate() {
        return generate(null);
    }

    /**
     * Assembles a matrix to solve the problem to find a "matching" polynomial.
     *
     * @param n       The number of variables a suitable polynomial needs to have.
     * @param d       The maximum polynomial degree.
     * @param nodes   The points at which the solution (result) was computed.
     */
    private double[][] buildMatrix(int n, int d, int[][] nodes) {

        assert nodes.length == binom(d + n, n);

        double[][] matrix = new double[nodes.length][];
        for (int i = 0; i < nodes.length; i++)
            matrix[i] = buildRow(n, d, nodes[i]);

        return matrix;
    }

    /**
     * Assemble one row for the matrix to solve the problem to find a "matching" polynomial.
     */
    private double[] buildRow(int n, int d, int[] node) {

        assert n == node.length;

        double[] row = new double[this.exponents.size()];

        // Each entry is one monomial evaluated at the node; e.g. node (2, 3) gives 6 for tuple [1,
        // 1] and 4 for tuple [2, 0].
        for (int i = 0; i < this.exponents.size(); i++) {
            List<Integer> current_degrees = this.exponents.get(i);
            double prod = 1;
            for (int j = 0; j < n; j++) {
                prod = prod * Math.pow(node[j], current_degrees.get(j));
            }
            row[i] = prod;
        }

        return row;
    }

    /**
     * Generate all possible tuples K = k_1 ... k_n (<Integer>) such that |K| = sum(k_i) <= d.
     * Order: k_1 is most significant k_n least significant.
     */
    private static List<List<Integer> > generate_tuples(int n, int d) {

        int length = binom(d + n, n);

        List<List<Integer> > result = new ArrayList<List<Integer> >();
        // Tuples are grouped by ascending total degree; for n = 2, d = 2 the list is [0,0], [1,0],
        // [0,1], [2,0], [1,1], [0,2], six tuples = binom(4, 2).
        for (int k = 0; k <= d; k++) {
            List<List<Integer> > intermediate_result = generate_tuples_aux(n, k);
            result.addAll(intermediate_result);
        }

        assert result.size() == length;

        return result;
    }

    private static List<List<Integer> > generate_tuples_aux(int n, int k) {


        List<List<Integer> > result = new ArrayList<List<Integer> >();
        if (n > 1) {

            // The last coordinate takes k - i while the first n - 1 coordinates share i; i counts
            // down, so earlier coordinates get the larger exponents first.
            for (int i = k; i >= 0; i--) {
                List<List<Integer> > intermediate_tuples = generate_tuples_aux(n - 1, i);
                for (int j = 0; j < intermediate_tuples.size(); j++)
                    intermediate_tuples.get(j).add(k - i);
                result.addAll(intermediate_tuples);
            }

            return result;
        }

        List<Integer> tuple = new ArrayList<Integer>();

        if (n == 1) {
            tuple.add(k);
        }

        result.add(tuple);
        return result;
    }

    private static int binom(int n, int r) {
        // Uses the larger of r and n - r. Each t * i / j is exact because a product of j
        // consecutive integers is divisible by j!; binom(4, 2) gives 4/1 = 4, then 4*3/2 = 6.
        int t = 1, m = n - r, i = n, j = 1;
        if (r < m)
            r = m;
        while (i > r) {
            t = t * i / j;
            i--;
            j++;
        }
        return t;
    }


}
