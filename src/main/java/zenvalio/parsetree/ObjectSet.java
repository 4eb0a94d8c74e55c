package zenvalio.parsetree;

import java.util.HashSet;

/**
 * A set of object names, as found by the {@link ObjectScanner} and removed by the {@link ObjectRemover}.
 */
public class ObjectSet extends HashSet<String> {

	static final long serialVersionUID = 230L;
}
