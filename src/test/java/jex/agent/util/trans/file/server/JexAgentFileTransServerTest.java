/*
 * Checks that an upload whose data stops before its declared size fails and leaves neither a
 * finished transfer nor a file. The input the server reads is built in memory from _ZIP_ and
 * _SEND_ messages and raw bytes, and process() must end in an IOException.
 */
package jex.agent.util.trans.file.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.agent.JexAgentUtil;
import jex.json.JSONObject;

public class JexAgentFileTransServerTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	@Test
	public void uploadCutShortIsNotSaved() throws Exception {
		JexAgentFileTransInfo info = JexAgentFileTransManager.createInfo();
		JSONObject init = JexAgentUtil.createJSON("_FILE_SEND_", "_INIT_");
		init.put("_FILE_UUID_", info.getUUId());
		ByteArrayOutputStream agent = new ByteArrayOutputStream();
		JexAgentUtil.sendData(agent, JexAgentUtil.createJSON("_FILE_SEND_", "_ZIP_"));
		JSONObject send = JexAgentUtil.createJSON("_FILE_SEND_", "_SEND_");
		send.put("_FILE_NM_", "short.bin");
		send.put("_FILE_SIZE_", 5000);
		JexAgentUtil.sendData(agent, send);
		// The header declares 5000 bytes but only 2000 follow, so the stream ends 3000 bytes
		// early, in the middle of the file body.
		agent.write(new byte[2000]);

		// Replies go to a throwaway buffer, and the init message carries the UUID of the info that
		// the assertions below read.
		JexAgentFileTransServer server = new JexAgentFileTransServer(null, new ByteArrayInputStream(agent.toByteArray()), new ByteArrayOutputStream(), init);
		assertThrows(IOException.class, server::process);
		assertFalse(info.isComplete());
		assertFalse(info.getFile().exists());
	}
}
