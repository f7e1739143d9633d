/*
 * Echo plugin service deployed as a jar: work E001 returns the MSG field, and E002 throws a
 * checked or unchecked exception depending on MODE, so tests can check how the server reports each
 * kind.
 */
package jex.agent.service;

import jex.agent.annotation.JexAgentService;
import jex.agent.annotation.JexAgentWork;
import jex.exception.JexException;
import jex.exception.JexRuntimeException;
import jex.json.JSONObject;

/**
 * A plugin service of the tests: JexAgentTestSupport deploys it as a jar in JEX_HOME/lib and JEX_HOME/agent_deploy.
 */
@JexAgentService(id = "ECHO", name = "echo", defaultService = true)
public class EchoAgent implements IJexAgentService {

	/**
	 * Static, so it counts destroy calls on every instance in the JVM; tests compare before and
	 * after values.
	 */
	public static int _nDestroyed = 0;

	public void initiation() {
	}

	public void destroy() {
		_nDestroyed++;
	}

	@JexAgentWork(id = "E001", name = "echo")
	public JSONObject echo(JSONObject json) {
		JSONObject result = new JSONObject();
		result.put("MSG", json.getString("MSG"));
		return result;
	}

	@JexAgentWork(id = "E002", name = "fail")
	public JSONObject fail(JSONObject json) throws JexException {
		// MODE RUNTIME throws an unchecked exception; any other value, or none, throws the checked
		// one.
		if ("RUNTIME".equals(json.getString("MODE"))) {
			throw new JexRuntimeException("ECHO002", new String[] { "runtime failure" });
		}
		throw new JexException("ECHO001", new String[] { "checked failure" });
	}
}
