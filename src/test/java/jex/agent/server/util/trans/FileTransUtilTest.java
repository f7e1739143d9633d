/*
 * Covers file transfer between server and agent. The server side asks the agent over its
 * registered connection to upload (FC002) or to receive (FC001) a file, tagging the transfer with
 * a UUID; the agent then opens a separate connection and quotes that UUID in an _INIT_ frame,
 * after which _SEND_, _RECV_ and _END_ frames move the bytes. callAgent runs the server's blocking
 * call on another thread while the test reads and answers the agent request. Other tests drive
 * JexAgentFileSendClient directly and check that partial uploads are not kept.
 */
package jex.agent.server.util.trans;

import static jex.agent.JexAgentTestSupport.AGENT;
import static jex.agent.JexAgentTestSupport.BOX;
import static jex.agent.JexAgentTestSupport.PRJ;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.agent.JexAgentUtil;
import jex.agent.util.trans.file.client.JexAgentFileSendClient;
import jex.agent.util.trans.file.client.JexAgentFileUploadManager;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;
import jex.sys.JexSystem;

public class FileTransUtilTest {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so server calls can be passed as lambdas.
	 */
	private interface Call {
		void run() throws Exception;
	}

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	private static File createFile(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size gives the same bytes for a given size on every run.
		new Random(size).nextBytes(bytes);
		File file = new File(JexSystem.getJexHome(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * runs the server's call while the agent reads its request and answers it with the code given; returns the request
	 */
	private static JSONObject callAgent(JexSocketReader reader, Call call, String code) throws Exception {
		// The server call blocks until the agent replies, so it runs on another thread.
		CompletableFuture<Object> result = JexAgentTestSupport.callAsync(() -> {
			call.run();
			return null;
		});
		JSONObject request = JexAgentUtil.toJSON(reader);
		// Echoing the request with this code as its error code decides whether the server call
		// succeeds ("000") or fails.
		JexAgentUtil.setErrorCode(request, code, "answer " + code);
		JexAgentUtil.sendData(reader, request, true);
		// A failed server call surfaces here as an ExecutionException.
		result.get(10, TimeUnit.SECONDS);
		return request;
	}

	@Test
	public void agentUploadsFilesAsOneZip() throws Exception {
		File first = createFile("first.bin", 3000);
		File second = createFile("second.bin", 5000);
		JexSocketReader reader = JexAgentTestSupport.register();
		// The server asks the agent to upload a given path; the request's _FILE_UUID_ is what the
		// upload connection must quote.
		JSONObject request = callAgent(reader, () -> FileTransUtil.createFileTransUtil(PRJ, BOX, AGENT).reciveFile("/agent/data.log"), "000");
		reader.close();
		assertEquals("FILE_TRANS", JexAgentUtil.getServiceId(request));
		assertEquals("FC002", JexAgentUtil.getWorkId(request));
		assertEquals("/agent/data.log", request.getString("_FILE_NM_"));
		String strUUId = request.getString("_FILE_UUID_");

		// The client uploads both files on a fresh signed-on connection, and the server stores
		// them as a single zip.
		JexAgentFileUploadManager.getInstace().execute(new JexAgentFileSendClient(JexAgentTestSupport.signOn(), strUUId, first, second));
		JexAgentFileTransInfo info = JexAgentFileTransManager.getFileUploadInfo(strUUId);
		assertTrue(JexAgentTestSupport.waitFor(info::isComplete));
		assertEquals(JexAgentFileTransStep.COMPLETE, info.getTransStep());
		assertEquals(new File(JexAgentFileTransManager.getSaveRootPath(), BOX + "/" + AGENT), info.getFile().getParentFile());
		// The saved name is 14 digits, then ".fileSend_", then anything, ending in ".zip".
		assertTrue(info.getFile().getName().matches("\\d{14}\\.fileSend_.*\\.zip"), info.getFile().getName());
		assertEquals(info.getTotalSize(), info.getTransSize());
		// The bytes counted during transfer match both the expected total and the size of the
		// saved file.
		assertEquals(info.getTotalSize(), info.getFile().length());
		try (ZipFile zip = new ZipFile(info.getFile())) {
			assertEquals(first.length(), zip.getEntry("first.bin").getSize());
			assertEquals(second.length(), zip.getEntry("second.bin").getSize());
		}

		JexSocketReader unknown = JexAgentTestSupport.signOn();
		JSONObject init = JexAgentUtil.createJSON("_FILE_SEND_", "_INIT_");
		init.put("_FILE_UUID_", "FILE_UNKNOWN");
		// An _INIT_ whose UUID was never issued gets error 9997.
		assertEquals("9997", JexAgentUtil.getErrorCode(JexAgentTestSupport.request(unknown, init)));
		unknown.close();
	}

	@Test
	public void uploadCutShortIsNotSaved() throws Exception {
		// createInfo issues a transfer UUID directly, without an agent request.
		JexAgentFileTransInfo info = JexAgentFileTransManager.createInfo();
		Socket socket = new Socket(JexAgentTestSupport.getHost().getHostIP(), JexAgentTestSupport.getHost().getHostPort());
		socket.setSoTimeout(10000);
		JexSocketReader reader = new JexSocketReader(socket);
		JexAgentUtil.handshakeJexSocketReader(reader);
		JSONObject init = JexAgentUtil.createJSON("_FILE_SEND_", "_INIT_");
		init.put("_INIT_TYPE_", "SND");
		init.put("_FILE_UUID_", info.getUUId());
		JexAgentTestSupport.request(reader, init);
		JSONObject send = JexAgentUtil.createJSON("_FILE_SEND_", "_SEND_");
		send.put("_FILE_NM_", "short.bin");
		// The header announces 5000 bytes, but only 2000 follow before the output is shut down.
		send.put("_FILE_SIZE_", 5000);
		JexAgentUtil.sendData(reader, send);
		reader.getOutputStream().write(new byte[2000]);
		socket.shutdownOutput();
		// Reading -1 shows the server closed its side after the short upload.
		assertEquals(-1, reader.getInputStream().read());
		socket.close();
		assertFalse(info.isComplete());
		// The partial upload is neither marked complete nor left on disk.
		assertFalse(info.getFile().exists());
	}

	@Test
	public void uploaderEndsWithTheEndStep() throws Exception {
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		// The client reads a reply after each step, so three canned replies are fed from memory
		// and everything it writes is collected.
		for (int i = 0; i < 3; i++) {
			JexAgentUtil.sendData(replies, JexAgentUtil.createJSON("_FILE_SEND_", ""), true);
		}
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new JexAgentFileSendClient(new JexSocketReader(new ByteArrayInputStream(replies.toByteArray()), sent), "UUID", createFile("end.bin", 10)).run();
		InputStream in = new ByteArrayInputStream(sent.toByteArray());
		JexAgentUtil.toJSON(in);
		JexAgentUtil.toJSON(in);
		// Skips the first two frames, then the send header and the file bytes it announces (10),
		// so the next frame must be the _END_ step.
		in.skip(JexAgentUtil.toJSON(in).getLong("_FILE_SIZE_"));
		assertEquals("_END_", JexAgentUtil.getWorkId(JexAgentUtil.toJSON(in)));
	}

	@Test
	public void uploadClientRefusesWhatItCannotSend() throws Exception {
		File file = createFile("valid.bin", 10);
		// Each case fails validation: no files, a blank UUID, and a directory among the files; no
		// connection is needed to reach the check.
		assertThrows(JexException.class, () -> new JexAgentFileSendClient(null, "UUID").checkValidation());
		assertThrows(JexException.class, () -> new JexAgentFileSendClient(null, " ", file).checkValidation());
		assertThrows(JexException.class, () -> new JexAgentFileSendClient(null, "UUID", file, file.getParentFile()).checkValidation());
	}

	@Test
	public void serverSendsFileToAgentFromWhereItStands() throws Exception {
		File file = createFile("send.bin", 7000);
		JexSocketReader reader = JexAgentTestSupport.register();
		// sendFile offers the file to the agent with its name and size under work FC001.
		JSONObject request = callAgent(reader, () -> FileTransUtil.createFileTransUtil(PRJ, BOX, AGENT).sendFile(file), "000");
		assertEquals("FC001", JexAgentUtil.getWorkId(request));
		assertEquals("send.bin", request.getString("_FILE_NM_"));
		assertEquals(7000L, request.getLong("_FILE_SIZE_"));

		JexSocketReader receiver = JexAgentTestSupport.signOn();
		JSONObject init = JexAgentUtil.createJSON("_FILE_SEND_", "_INIT_");
		// RCV marks this connection as the receiving side of the transfer named by the UUID; the
		// reply gives name, size and hash.
		init.put("_INIT_TYPE_", "RCV");
		init.put("_FILE_UUID_", request.getString("_FILE_UUID_"));
		JSONObject fileInfo = JexAgentTestSupport.request(receiver, init);
		assertEquals("send.bin", fileInfo.getString("_FILE_NM_"));
		assertEquals(7000L, fileInfo.getLong("_FILE_SIZE_"));
		assertEquals(JexAgentUtil.getFileHash(file), fileInfo.getString("_FILE_HASH_"));

		JSONObject recv = JexAgentUtil.createJSON("_FILE_SEND_", "_RECV_");
		// Asking from offset 2000 makes the server send only the remaining 5000 bytes, followed by
		// a non-error frame.
		recv.put("_FILE_SIZE_", 2000);
		JexAgentUtil.sendData(receiver, recv);
		byte[] rest = new byte[5000];
		new DataInputStream(receiver.getInputStream()).readFully(rest);
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertArrayEquals(Arrays.copyOfRange(bytes, 2000, 7000), rest);
		assertFalse(JexAgentUtil.isError(JexAgentUtil.toJSON(receiver)));
		receiver.close();

		ExecutionException e = assertThrows(ExecutionException.class,
				() -> callAgent(reader, () -> FileTransUtil.createFileTransUtil(PRJ, BOX, AGENT).sendFile(file), "FT001"));
		assertInstanceOf(JexBIZException.class, e.getCause().getCause());
		assertEquals("FT001", ((JexBIZException) e.getCause().getCause()).getCode());
		reader.close();
	}
}
