package jex.enums;

/**
 * Stand-in for the JEX framework enum JexType: the kinds of JexData.
 */
public enum JexType {
	TYPE_SERVICE,
	IO_INPUT
}
