/*
 * Captures System.out while AgentTest.main runs with no arguments and expects exactly TEST after
 * trimming. The old stream comes back in finally even if main throws.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class AgentTestTest {

	@Test
	public void mainPrintsTest() {
		PrintStream out = System.out;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buff, true));
		try {
			AgentTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("TEST", buff.toString().trim());
	}
}
