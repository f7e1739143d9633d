/*
 * Runs the download servlet in Jetty on the loopback address and checks three cases. A file under
 * BOX/AGENT in the save root comes back with 200, an attachment header and its exact bytes. A
 * missing name gives 404, and a path that passes through a symbolic link leading out of that
 * folder also gives 404.
 */
package jex.agent.util.trans.file.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.sys.JexSystem;

public class JexAgentTransFileDownloadTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	@Test
	public void receivedFilesAreDownloadedFromTheUploadFolderOnly() throws Exception {
		File dir = new File(JexAgentFileTransManager.getSaveRootPath(), "BOX/AGENT");
		dir.mkdirs();
		byte[] bytes = "received data".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "20261210120000.data.txt").toPath(), bytes);
		// The link "outside" points at JEX_HOME, so the second 404 request reaches JEX_HOME
		// through it. Files.createSymbolicLink throws if "outside" already exists, so the test
		// expects a save root without that link.
		Files.createSymbolicLink(new File(dir, "outside").toPath(), new File(JexSystem.getJexHome()).getAbsoluteFile().toPath());

		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(JexAgentTransFileDownload.class, "/*");
		server.setHandler(context);
		server.start();
		try {
			String strRoot = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection con = (HttpURLConnection) new URL(strRoot + "/BOX/AGENT/20261210120000.data.txt").openConnection();
			assertEquals(200, con.getResponseCode());
			assertEquals("attachment; filename=20261210120000.data.txt;", con.getHeaderField("Content-Disposition"));
			try (InputStream in = con.getInputStream()) {
				assertArrayEquals(bytes, in.readAllBytes());
			}

			assertEquals(404, ((HttpURLConnection) new URL(strRoot + "/BOX/AGENT/missing.txt").openConnection()).getResponseCode());
			assertEquals(404, ((HttpURLConnection) new URL(strRoot + "/BOX/AGENT/outside/agent_info/PRJ/BOX/AGENT.prop").openConnection()).getResponseCode());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
