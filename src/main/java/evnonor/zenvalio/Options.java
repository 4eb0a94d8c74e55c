package evnonor.zenvalio;

/**
 * The options used for the analysis.
 */
public class Options {

/** Indicates whether the Dialog has been closed with "Ok" or not. */
protected boolean ok = false;

/** The expected degree. */
protected int degree;

/** Indicates whether we should do branch splitting. */
protected boolean branchSplitting;

/** The step for all steps; -1 if the steps are to be inferred. */
protected int step;

/** Should we output the JML annotations as given in the JML specification. */
protected boolean correctJML;

/** Should we overwrite the existing decreases-clause. */
protected boolean overwrite;

/** Start point of the node search */
protected int nodeStartPoint;

/** Minimum of the node search. */
protected int nodeMinVal;
/** Maximum of the node search. */
protected int nodeMaxVal;

/** Should automatic refactoring be used. */
protected boolean refactoring;
}
