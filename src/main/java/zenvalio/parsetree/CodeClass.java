package zenvalio.parsetree;

import com.sun.tools.javac.tree.JCTree.JCExpression;

import java.util.List;

/**
 * A class of the code under scrutiny: its name with its fields and their types as parallel arrays.
 */
public class CodeClass {

	private String name;
	private String[] fields;
	private JCExpression[] types;

	/** The lists are copied, since the scanner clears them after the class is added. */
	public CodeClass(String name, List<String> fields, List<JCExpression> types) {
		this.name = name;
		this.fields = fields.toArray(new String[fields.size()]);
		this.types = types.toArray(new JCExpression[types.size()]);
	}

	public String getName() {
		return name;
	}

	public String[] getFields() {
		return fields;
	}

	public JCExpression[] getTypes() {
		return types;
	}
}
