// Stand-in for the JEX framework class IJexContextListener.
package jex;

/**
 * Hears the start and the end of the JEX context.
 */
public interface IJexContextListener {

	void contextInitialized();

	void contextDestroyed();
}
