/*
 * Checks JexAgentServerServiceList: writing an agent's service list to its prop file under
 * agent_info and reading it back with the deployed default service added, the answer for agents
 * with no prop file, and the list of deployed services. Also checks that a service jar can be
 * loaded from a folder whose name contains '#'.
 */
package jex.agent.server.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.sys.JexSystem;

public class JexAgentServerServiceListTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	@Test
	public void serviceListIsStoredAndReadBack() throws Exception {
		// Spaces around names are trimmed, and ECHO is added at the end as the deployed default
		// service.
		JexAgentServerServiceList.setServiceList("PRJ", "BOX2", "SVCAGENT", Arrays.asList(" JEXMON ", "OTHER"));

		assertTrue(new File(JexSystem.getJexHome(), "agent_info/PRJ/BOX2/SVCAGENT.prop").isFile());
		assertEquals(Arrays.asList("JEXMON", "OTHER", "ECHO"), JexAgentServerServiceList.getServiceList("PRJ", "BOX2", "SVCAGENT"));
		assertTrue(JexAgentServerServiceList.isServiceAgent("PRJ", "BOX2", "SVCAGENT"));
	}

	@Test
	public void agentWithoutPropHasNoServices() {
		// An agent with no prop file gets null, not an empty list.
		assertNull(JexAgentServerServiceList.getServiceList("PRJ", "BOX", "NOBODY"));
		assertFalse(JexAgentServerServiceList.isServiceAgent("NOPRJ", "BOX", "AGENT"));
	}

	@Test
	public void deployedServicesAreListedById() {
		List<String> ids = new ArrayList<String>();
		for (JexAgentServiceInfo info : JexAgentServerServiceList.getJexAgentServiceInfo()) {
			ids.add(info.getId());
			// Only ECHO, declared with defaultService = true, is reported as a default service.
			assertEquals("ECHO".equals(info.getId()), info.isDefaultService());
		}
		// The test expects ECHO before JEXMON.
		assertEquals(Arrays.asList("ECHO", "JEXMON"), ids);
	}

	@Test
	public void jarIsReadWhateverItsFolderIsNamed() throws Exception {
		// In a URL, '#' starts a fragment, so a folder named like this checks that the loader
		// still finds classes in the jar.
		File jar = new File(JexSystem.getJexHome(), "deploy#1/echo-plugin.jar");
		jar.getParentFile().mkdirs();
		Files.copy(new File(JexSystem.getJexHome(), "agent_deploy/echo-plugin.jar").toPath(), jar.toPath());
		try (JexAgentServiceInfoLoader loader = new JexAgentServiceInfoLoader(jar)) {
			assertNotNull(loader.findResource("jex/agent/service/EchoAgent.class"));
		}
	}
}
