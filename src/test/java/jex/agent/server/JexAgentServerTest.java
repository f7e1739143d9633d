/*
 * Drives the running agent server over real sockets, with the test playing the agent: sign-on and
 * refusal, registration and the server's bookkeeping, library sync, requests that the server sends
 * to the agent, and event registration. One test starts a second JVM to check that main returns
 * while the server keeps listening. Several tests switch the agent.name property to NOPROP to sign
 * on as an agent without a prop file, and each restores AGENT in a finally block so later sign-ons
 * work.
 */
package jex.agent.server;

import static jex.agent.JexAgentTestSupport.AGENT;
import static jex.agent.JexAgentTestSupport.BOX;
import static jex.agent.JexAgentTestSupport.PRJ;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.agent.JexAgentUtil;
import jex.agent.event.JexAgentEventAdapter;
import jex.agent.event.server.JexAgentEventManager;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.resource.net.socket.nio.server.ext.JexNIOChannel;
import jex.sys.JexSystem;
import test.AgentMain;

public class JexAgentServerTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	/**
	 * the agent answers the server's next request with it, as IO_TP O
	 */
	private static JSONObject answer(JexSocketReader reader) throws IOException {
		JSONObject request = JexAgentUtil.toJSON(reader);
		JexAgentUtil.sendData(reader, request, true);
		return request;
	}

	private static boolean isClosedByServer(JexSocketReader reader) throws IOException {
		// Only end of stream gives -1; a socket the server keeps open would hit the 10 second
		// timeout and throw instead.
		return reader.getInputStream().read() == -1;
	}

	@Test
	public void mainReturnsAndServerListensUntilShutdown() throws Exception {
		// A separate JVM with its own JEX_HOME and port 19101 avoids clashing with the server
		// already running in this JVM.
		File home = new File("target/jex_home_start");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-DJEX_HOME=" + home.getAbsolutePath(), "-Dagent.host=127.0.0.1:19101",
				"-cp", System.getProperty("java.class.path"), AgentMain.class.getName()).redirectErrorStream(true).start();
		try {
			BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String strLine;
			// Reads log lines until the listening line appears; if the process ends first, strLine
			// is null and the assertion reports "null".
			while ((strLine = log.readLine()) != null && !strLine.contains("JexAgent ServerSocket :: ")) {
			}
			assertTrue(strLine != null && strLine.contains("127.0.0.1:19101"), String.valueOf(strLine));
			// Connecting after main has returned, while the process is still alive, shows that the
			// server thread keeps it running.
			new Socket("127.0.0.1", 19101).close();
			assertTrue(process.isAlive());
		} finally {
			process.destroy();
		}
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		// After the process ends, the port refuses connections.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 19101));
	}

	@Test
	public void signOnAnswersWithServiceListOrRefuses() throws Exception {
		// A raw socket and a hand-built ACCEPT are used so the reply itself can be checked: the
		// prop file's JEXMON followed by the default ECHO.
		try (Socket socket = new Socket(JexAgentTestSupport.getHost().getHostIP(), JexAgentTestSupport.getHost().getHostPort())) {
			JexSocketReader reader = new JexSocketReader(socket);
			JSONObject reply = JexAgentTestSupport.request(reader, JexAgentUtil.createJSON("ACCEPT", ""));
			assertEquals("O", JexAgentUtil.getIOType(reply));
			assertEquals("[\"JEXMON\",\"ECHO\"]", reply.getJSONArray("SVC_LIST").toString());
		}

		// The handshake signs on with this agent name; with no prop file the server refuses, and
		// the code reaches the exception message as the prefix "9999::".
		System.setProperty("agent.name", "NOPROP");
		JexSocketReader refused = JexAgentTestSupport.connect();
		try {
			IOException e = assertThrows(IOException.class, () -> JexAgentUtil.handshakeJexSocketReader(refused));
			assertTrue(e.getMessage().startsWith("9999::"), e.getMessage());
		} finally {
			System.setProperty("agent.name", AGENT);
		}

		JexSocketReader noAccept = JexAgentTestSupport.connect();
		// INIT sent before any ACCEPT makes the server close the connection.
		JexAgentUtil.sendData(noAccept, JexAgentUtil.createJSON("INIT", ""));
		assertTrue(isClosedByServer(noAccept));
		noAccept.close();
	}

	@Test
	public void registeredAgentIsKeptUntilItLeaves() throws Exception {
		// Vector because the listener is called from server threads while the test thread reads
		// the list.
		List<String> events = new Vector<String>();
		JexAgentServer.getInstance().addAgentStateListener(new IJexAgentStateListener() {
			public void acceptAgent(JexNIOChannel channel, JexAgentClientInfo info) {
				events.add("accept:" + info.getAgentId());
			}

			public void initAgent(JexNIOChannel channel, JexAgentClientInfo info) {
				events.add("init:" + info.getAgentId());
			}

			public void closeAgent(JexNIOChannel channel, JexAgentClientInfo info) {
				events.add("close:" + info.getAgentId());
			}
		});
		JexAgentServer server = JexAgentServer.getInstance();

		JexSocketReader reader = JexAgentTestSupport.signOn();
		JSONArray libs = JexAgentTestSupport.request(reader, JexAgentUtil.createJSON("INIT", "")).getJSONArray("AGENT_LIB_LIST");
		// INIT lists the two jars in agent_deploy, each with a hash matching the file on disk.
		assertEquals(2, libs.size());
		for (int i = 0; i < libs.size(); i++) {
			File jar = new File(JexSystem.getJexHome(), "agent_deploy/" + libs.getJSONObject(i).getString("ID"));
			assertEquals(JexAgentUtil.getFileHash(jar), libs.getJSONObject(i).getString("HASH"));
		}
		assertTrue(server.getProjectIds().contains(PRJ));
		assertTrue(server.getBoxIds(PRJ).contains(BOX));
		assertEquals(Collections.singletonList(AGENT), server.getAgentIds(PRJ, BOX));
		assertTrue(server.isConnected(PRJ, BOX, AGENT));
		assertEquals(Collections.singletonList(AGENT), server.getAllAgentInfo(PRJ).get(BOX));
		System.setProperty("agent.name", "NOPROP");
		try {
			// A refused sign-on must not raise an accept event, which the check for accept:NOPROP
			// confirms later.
			assertThrows(IOException.class, () -> JexAgentUtil.handshakeJexSocketReader(JexAgentTestSupport.connect()));
		} finally {
			System.setProperty("agent.name", AGENT);
		}

		JexSocketReader second = JexAgentTestSupport.register();
		// Registering the same agent again closes the first connection and leaves the agent
		// connected through the new one.
		assertTrue(isClosedByServer(reader));
		assertTrue(server.isConnected(PRJ, BOX, AGENT));

		// Closing from the server side drops the registration and closes the agent's socket.
		server.closeAgentChannel(PRJ, BOX, AGENT);
		assertFalse(server.isConnected(PRJ, BOX, AGENT));
		assertTrue(isClosedByServer(second));

		JexAgentTestSupport.register().close();
		// Events arrive on server threads, so the test waits for all ten before counting them; the
		// three sessions of AGENT must each give one accept, one init and one close.
		assertTrue(JexAgentTestSupport.waitFor(() -> events.size() == 10));
		assertFalse(events.contains("accept:NOPROP"));
		assertFalse(server.isConnected(PRJ, BOX, AGENT));
		for (String strType : new String[] { "accept", "init", "close" }) {
			assertEquals(3, Collections.frequency(events, strType + ":AGENT"), strType);
		}
	}

	@Test
	public void librarySyncSendsTheJar() throws Exception {
		JexSocketReader reader = JexAgentTestSupport.signOn();
		JSONObject request = JexAgentUtil.createJSON("SYNC_SVC", "");
		request.put("ID", "echo-plugin.jar");
		JSONObject reply = JexAgentTestSupport.request(reader, request);
		File jar = new File(JexSystem.getJexHome(), "agent_deploy/echo-plugin.jar");
		assertEquals(JexAgentUtil.getFileHash(jar), reply.getString("HASH"));
		// SIZE in the reply tells how many raw jar bytes follow the JSON frame on the same stream;
		// readFully reads exactly that many.
		byte[] bytes = new byte[(int) reply.getLong("SIZE")];
		new DataInputStream(reader.getInputStream()).readFully(bytes);
		assertArrayEquals(Files.readAllBytes(jar.toPath()), bytes);

		request.put("ID", "missing.jar");
		// An unknown jar gets error 9998 on the same connection, which stays usable.
		assertEquals("9998", JexAgentUtil.getErrorCode(JexAgentTestSupport.request(reader, request)));
		reader.close();
	}

	@Test
	public void requestsReachTheAgent() throws Exception {
		JexSocketReader reader = JexAgentTestSupport.register();
		try {
			JSONObject request = JexAgentUtil.createJSON("HELLO", "");
			// execute blocks until the agent answers, so it runs on another thread while this
			// thread reads and answers the request.
			CompletableFuture<JSONObject> result = JexAgentTestSupport.callAsync(() -> JexAgentServerConnection.createConnection(PRJ, BOX, AGENT).execute(request));
			assertEquals(JexAgentUtil.getUUId(request), JexAgentUtil.getUUId(answer(reader)));
			assertEquals("O", JexAgentUtil.getIOType(result.get(10, TimeUnit.SECONDS)));
			assertEquals(JexAgentUtil.getUUId(request), JexAgentUtil.getUUId(result.get()));

			// checkPolling sends a POLLING request and returns true once it is answered.
			CompletableFuture<Boolean> polling = CompletableFuture.supplyAsync(() -> JexAgentServer.getInstance().checkPolling(PRJ, BOX, AGENT));
			assertEquals("POLLING", JexAgentUtil.getServiceId(answer(reader)));
			assertTrue(polling.get(10, TimeUnit.SECONDS));
			// For an agent that is not connected it returns false without sending anything.
			assertFalse(JexAgentServer.getInstance().checkPolling(PRJ, BOX, "NOBODY"));

			JexAgentEventAdapter event = new JexAgentEventAdapter("RELOAD", PRJ, BOX, AGENT);
			event.setEventCommand("GO");
			// The server turns the event into an EVENT request carrying the event's class name, ID
			// and command.
			CompletableFuture<JSONObject> eventResult = JexAgentTestSupport.callAsync(() -> JexAgentEventManager.getInstance().processServerEvent(event));
			JSONObject eventRequest = answer(reader);
			assertEquals("EVENT", JexAgentUtil.getServiceId(eventRequest));
			assertEquals(JexAgentEventAdapter.class.getName(), eventRequest.getString("CLASS"));
			assertEquals("RELOAD", eventRequest.getString("ID"));
			assertEquals("GO", eventRequest.getString("CMD"));
			assertEquals("O", JexAgentUtil.getIOType(eventResult.get(10, TimeUnit.SECONDS)));

			event.setAgentId("NOBODY");
			// An event for an agent that is not connected returns error AGNT001 right away instead
			// of blocking.
			assertEquals("AGNT001", JexAgentUtil.getErrorCode(JexAgentEventManager.getInstance().processServerEvent(event)));
		} finally {
			reader.close();
		}
	}

	@Test
	public void eventRegistrationIsStoredAndEchoed() throws Exception {
		JexSocketReader reader = JexAgentTestSupport.signOn();
		JSONObject request = JexAgentUtil.createJSON("EVENT", "LIST");
		JSONObject record = new JSONObject();
		record.put("TYPE", "EVENT_RELOADABLE");
		record.put("INFO", "reload info");
		JSONArray list = new JSONArray();
		list.add(record);
		request.put("LIST", list);

		// The EVENT LIST reply echoes the request UUID, then the server closes the connection.
		JSONObject reply = JexAgentTestSupport.request(reader, request);
		assertEquals(JexAgentUtil.getUUId(request), JexAgentUtil.getUUId(reply));
		assertTrue(isClosedByServer(reader));
		// Registered info is grouped by event type, then box, then agent.
		assertEquals("reload info", JexAgentEventManager.getInstance().getGroupData("EVENT_RELOADABLE").get(BOX).get(AGENT).getAgentInfo());
		reader.close();
	}
}
