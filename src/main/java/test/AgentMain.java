/*
 * Entry point that ignores its arguments and only calls JexAgentServer.getInstance().
 */
package test;

import jex.agent.server.JexAgentServer;

public class AgentMain {

	public static void main(String[] args) {
		JexAgentServer.getInstance();
	}
}
