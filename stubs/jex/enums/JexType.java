// Stand-in for the JEX framework enum JexType.
package jex.enums;

/**
 * The kinds of JexData.
 */
public enum JexType {
	TYPE_SERVICE,
	IO_INPUT
}
