/*
 * Builds a JEX_HOME tree the way a deployment would, starts the agent server in this JVM through
 * test.AgentMain, and gives tests the client half of the agent protocol. startServer must run
 * before any helper that opens a socket; it wipes JEX_HOME, writes the server and echo plugin jars
 * and a service prop file, then starts the server once. connect, signOn and register each build on
 * the one before: open a socket, then ACCEPT, then INIT. callAsync and waitFor let a test run a
 * blocking server call on another thread while it plays the agent on the socket.
 */
package jex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jex.agent.server.JexAgentServer;
import jex.agent.service.EchoAgent;
import jex.json.JSONObject;
import jex.resource.net.socket.JexHostInfo;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;
import jex.util.FileUtil;
import test.AgentMain;

/**
 * Lays out JEX_HOME as a deployment would, starts the server as test.AgentMain does (once a JVM), and plays agents.
 * The agent of the tests is PRJ/BOX/AGENT (the system properties that the pom sets).
 */
public class JexAgentTestSupport {

	public static final String PRJ = "PRJ";
	public static final String BOX = "BOX";
	public static final String AGENT = "AGENT";

	/**
	 * Static and guarded by the synchronized startServer, so test classes sharing this JVM start
	 * the server only once.
	 */
	private static boolean _bStarted = false;

	public static synchronized void startServer() throws Exception {
		if (_bStarted) {
			return;
		}
		File home = new File(JexSystem.getJexHome());
		// Removes any earlier run's tree so jars, prop files and uploads always start from
		// nothing.
		FileUtil.delete(home);
		// The same two jars go into both folders, so the server can load services from lib and
		// hand agents the agent_deploy copies.
		for (String dir : new String[] { "lib", "agent_deploy" }) {
			new File(home, dir).mkdirs();
			// An empty prefix takes every class under the server's code source; the echo jar keeps
			// only paths starting with the EchoAgent prefix, which also catches nested classes
			// such as EchoAgent$1.class.
			zip(classes(JexAgentServer.class), "", new File(home, dir + "/jex-agent-server.jar"));
			zip(classes(EchoAgent.class), "jex/agent/service/EchoAgent", new File(home, dir + "/echo-plugin.jar"));
		}
		File prop = new File(home, "agent_info/" + PRJ + "/" + BOX + "/" + AGENT + ".prop");
		prop.getParentFile().mkdirs();
		// Gives PRJ/BOX/AGENT the service list JEXMON; tests expect ECHO to be added after it as
		// the default service.
		Files.write(prop.toPath(), "SVC_LIST=JEXMON\n".getBytes(StandardCharsets.UTF_8));
		AgentMain.main(new String[0]);
		// Set only after main returns normally, so if startup throws, the next call tries again.
		_bStarted = true;
	}

	private static Path classes(Class<?> clazz) throws Exception {
		// The code source location is the classes directory or jar the class was loaded from;
		// Paths.get needs it to be a file URI.
		return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * a jar of the class files under root whose paths start with prefix
	 */
	private static void zip(Path root, String prefix, File jar) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Zip entry names must use '/', so Windows separators from relativize are
				// replaced.
				String strName = root.relativize(file).toString().replace(File.separatorChar, '/');
				// Directories are skipped, and only .class files under the prefix are stored.
				if (Files.isRegularFile(file) && strName.startsWith(prefix) && strName.endsWith(".class")) {
					out.putNextEntry(new ZipEntry(strName));
					out.write(Files.readAllBytes(file));
					out.closeEntry();
				}
			}
		}
	}

	public static JexHostInfo getHost() {
		// agent.host may name several hosts; only the first one is used.
		return JexHostInfo.toJexHostInfo(System.getProperty("agent.host"))[0];
	}

	public static JexSocketReader connect() throws IOException {
		Socket socket = new Socket(getHost().getHostIP(), getHost().getHostPort());
		// A 10 second read timeout stops a test from hanging when the server never answers.
		socket.setSoTimeout(10000);
		return new JexSocketReader(socket);
	}

	/**
	 * connects and signs on with ACCEPT as PRJ/BOX/AGENT
	 */
	public static JexSocketReader signOn() throws IOException {
		JexSocketReader reader = connect();
		JexAgentUtil.handshakeJexSocketReader(reader);
		return reader;
	}

	/**
	 * signs on and registers with INIT
	 */
	public static JexSocketReader register() throws IOException {
		JexSocketReader reader = signOn();
		// The INIT reply is read so the stream is positioned after it, then discarded.
		request(reader, JexAgentUtil.createJSON(JexAgentUtil.VALUE_SERVICE_INIT, ""));
		return reader;
	}

	public static JSONObject request(JexSocketReader reader, JSONObject json) throws IOException {
		// Sends one frame and blocks until exactly one reply frame has been read.
		JexAgentUtil.sendData(reader, json);
		return JexAgentUtil.toJSON(reader);
	}

	/**
	 * runs a server-side call on another thread while the test plays the agent
	 */
	public static <T> CompletableFuture<T> callAsync(Callable<T> call) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception e) {
				// A checked exception is wrapped, so get() throws an ExecutionException whose
				// cause is this IllegalStateException and whose cause's cause is the original.
				throw new IllegalStateException(e);
			}
		});
	}

	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, about 5 seconds in all; the last check after the
		// loop gives the result.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
