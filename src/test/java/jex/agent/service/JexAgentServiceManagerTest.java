/*
 * Checks the plugin service layer: a signed-on agent calling ECHO works and getting replies or
 * error codes, the services the running server has loaded, loading from a jar with a broken class
 * entry, and that destroying a manager destroys its services. Managers built here load their own
 * instances from JEX_HOME folders, apart from the running server's.
 */
package jex.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.agent.JexAgentUtil;
import jex.agent.annotation.JexAgentService;
import jex.agent.server.JexAgentServer;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;

public class JexAgentServiceManagerTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	@Test
	public void pluginWorkAnswersTheAgent() throws Exception {
		JexSocketReader reader = JexAgentTestSupport.signOn();
		JSONObject request = JexAgentUtil.createJSON("ECHO", "E001");
		request.put("MSG", "hello");
		// The reply carries MSG from the echo work, and the server adds the request's UUID and IO
		// type O.
		JSONObject reply = JexAgentTestSupport.request(reader, request);
		assertEquals("hello", reply.getString("MSG"));
		assertEquals(JexAgentUtil.getUUId(request), JexAgentUtil.getUUId(reply));
		assertEquals("O", JexAgentUtil.getIOType(reply));

		request = JexAgentUtil.createJSON("ECHO", "E002");
		reply = JexAgentTestSupport.request(reader, request);
		// The checked exception becomes error code ECHO001, with its first argument as the
		// message.
		assertEquals("ECHO001", JexAgentUtil.getErrorCode(reply));
		assertEquals("checked failure", JexAgentUtil.getErrorMessage(reply));
		request.put("MODE", "RUNTIME");
		reply = JexAgentTestSupport.request(reader, request);
		// The unchecked exception is reported the same way, as ECHO002.
		assertEquals("ECHO002", JexAgentUtil.getErrorCode(reply));
		assertEquals("runtime failure", JexAgentUtil.getErrorMessage(reply));

		JexAgentUtil.sendData(reader, JexAgentUtil.createJSON("ECHO", "E999"));
		// A work ID the service does not have gets no reply; the server closes the connection.
		assertEquals(-1, reader.getInputStream().read());
		reader.close();
	}

	@Test
	public void loadedServicesAreListed() {
		Set<String> ids = new HashSet<String>();
		for (JexAgentService service : JexAgentServer.getInstance().getJexAgentService()) {
			ids.add(service.id());
		}
		// Compared as sets, so load order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("ECHO", "JEXMON")), ids);
	}

	@Test
	public void unresolvedAgentClassLeavesTheOthersLoaded() throws Exception {
		File dir = new File(JexSystem.getJexHome(), "plugin_unresolved");
		dir.mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "plugin.jar")))) {
			// putNextEntry closes this entry with no bytes, so MissingAgent.class is an empty
			// entry that cannot load next to a valid EchoAgent.class.
			out.putNextEntry(new ZipEntry("jex/agent/service/MissingAgent.class"));
			out.putNextEntry(new ZipEntry("jex/agent/service/EchoAgent.class"));
			out.write(EchoAgent.class.getResourceAsStream("EchoAgent.class").readAllBytes());
		}
		// The ECHO service must still load despite the broken entry beside it.
		assertTrue(new JexAgentServiceManager(JexAgentServiceManager.ALL_SERVICE, dir).hasJexAgentService("ECHO", "E001"));
	}

	@Test
	public void destroyEndsTheServices() {
		// The counter is shared with every other EchoAgent instance, so only the increase is
		// checked.
		int nDestroyed = EchoAgent._nDestroyed;
		JexAgentServiceManager manager = new JexAgentServiceManager(JexAgentServiceManager.ALL_SERVICE, new File(JexSystem.getJexHome(), "lib"));
		assertTrue(manager.hasJexAgentService("ECHO", "E001"));
		manager.destroy();
		// destroy called destroy exactly once, on this manager's single ECHO instance.
		assertEquals(nDestroyed + 1, EchoAgent._nDestroyed);
	}
}
