/*
 * An IndexOutOfBoundsException subtype that only carries a message.
 */
package zenvalio.parsetree;

public class ParseTreeIndexOutOfBoundsException extends IndexOutOfBoundsException{

	static final long serialVersionUID = 125L;
	
	public ParseTreeIndexOutOfBoundsException(String s){
		super(s);
	}

}
