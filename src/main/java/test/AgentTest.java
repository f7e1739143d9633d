/*
 * Scratch program that prints a project id with its last six characters removed.
 */
package test;

public class AgentTest {
	public AgentTest() {
		
	}
	
	public void run() {
		
	}
	
	public static void main(String[] args) {

		String _strProjectId = "TEST_ADMIN";

		// "TEST_ADMIN" has length 10, so this prints substring(0, 4), which is "TEST".
		System.out.println(_strProjectId.substring(0, _strProjectId.length()-6));
	}
}
