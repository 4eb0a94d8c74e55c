/*
 * Pairs a token type with its source text and an optional payload, which toString shows only when
 * it is non-null.
 */
package evnonor.costa;

class Token<E> {
	
	TokenType type;
	E token;
	String text;

	Token(TokenType type, String text) {
		this.type = type;
		this.token = null;
		this.text = text;
	}
	
	Token(TokenType type, String text, E token) {
		this.type = type;
		this.token = token;
		this.text = text;
	}
	
	public String toString() {
		if (this.token != null)
			return this.type + ": " + this.token.toString();
		else
			return this.type.toString();
	}
}
