package evnonor.costa;

/**
 * Kinds of token that a Token can be tagged with.
 */
enum TokenType {
	TEXT, NUMBER, PLUS, MIN, MUL, OPEN, CLOSE, CONSTANT, SIZE, VARIABLE, 
	COMMA, MAXIMIZE_FAILED, PRIMITIVE_TYPE, REFTYPE, EOF,
	POW,
	MAX, OPEN_SQUARE, CLOSE_SQUARE
};
