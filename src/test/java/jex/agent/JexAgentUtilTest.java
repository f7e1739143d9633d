/*
 * Exercises JexAgentUtil without a server: reading header fields and error codes, writing and
 * reading framed JSON, compressing record arrays, and converting between JSON and JexData. Each
 * test builds its data with createJSON and sendData and reads it back with the matching reader, so
 * a format change on either side shows up here.
 */
package jex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jex.data.JexData;
import jex.data.JexRecordDataList;
import jex.json.JSONArray;
import jex.json.JSONObject;

public class JexAgentUtilTest {

	/**
	 * Both names have three letters, so each record's VALUE is "30".
	 */
	private static JSONArray records() {
		JSONArray array = new JSONArray();
		for (String name : new String[] { "CPU", "MEM" }) {
			JSONObject json = new JSONObject();
			json.put("NAME", name);
			json.put("VALUE", name.length() + "0");
			array.add(json);
		}
		return array;
	}

	@Test
	public void headerIsReadBackAndErrorsAreTold() {
		JSONObject json = JexAgentUtil.createJSON("SVC", "WRK", "B1", "A1");
		assertEquals("SVC", JexAgentUtil.getServiceId(json));
		assertEquals("WRK", JexAgentUtil.getWorkId(json));
		assertEquals("B1", JexAgentUtil.getBoxId(json));
		assertEquals("A1", JexAgentUtil.getAgentId(json));
		assertEquals("PRJ", JexAgentUtil.getProjectId(json));
		assertEquals("I", JexAgentUtil.getIOType(json));
		// The generated UUID is expected to be 20 characters long.
		assertEquals(20, JexAgentUtil.getUUId(json).length());

		assertFalse(JexAgentUtil.isError(json));
		// "000" counts as success, so isError stays false.
		JexAgentUtil.setErrorCode(json, "000", "");
		assertFalse(JexAgentUtil.isError(json));
		JexAgentUtil.setErrorCode(json, "9999", "refused");
		assertTrue(JexAgentUtil.isError(json));
		assertEquals("refused", JexAgentUtil.getErrorMessage(json));
		// An object without any header is treated as an error.
		assertTrue(JexAgentUtil.isError(new JSONObject()));
	}

	@Test
	public void framesAreReadApart() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONObject first = JexAgentUtil.createJSON("ONE", "");
		first.put("DATA", "값");
		// Passing true marks the frame as a reply (IO type O); the second frame goes straight
		// after it, so toJSON must stop at the first frame's end, and the Korean text checks that
		// non-ASCII data survives framing.
		JexAgentUtil.sendData(out, first, true);
		JexAgentUtil.sendData(out, JexAgentUtil.createJSON("TWO", ""));

		InputStream in = new ByteArrayInputStream(out.toByteArray());
		JSONObject read = JexAgentUtil.toJSON(in);
		assertEquals("ONE", JexAgentUtil.getServiceId(read));
		assertEquals("O", JexAgentUtil.getIOType(read));
		assertEquals("값", read.getString("DATA"));
		assertEquals("TWO", JexAgentUtil.getServiceId(JexAgentUtil.toJSON(in)));
	}

	@Test
	public void compressedRecordsComeBackWithUserValues() {
		// Two records are expected to compress into a three-entry array.
		JSONArray compressed = JexAgentUtil.toCompress(records());
		assertEquals(3, compressed.size());

		// The compressed array is parsed again from its string form, and the given key/value pairs
		// are appended after each record's own fields, as the expected string shows.
		JSONArray normal = JexAgentUtil.toNormalArray(JSONObject.fromArray(compressed.toString()), "AGNT_BX", "B1", "AGNT_ID", "A1");
		assertEquals(2, normal.size());
		assertEquals("{\"NAME\":\"MEM\",\"VALUE\":\"30\",\"AGNT_BX\":\"B1\",\"AGNT_ID\":\"A1\"}", normal.getJSONObject(1).toString());
	}

	@Test
	public void recordsComeBackThroughJexRecord() {
		JexRecordDataList<?> list = JexAgentUtil.toJexRecord(records(), JexData.class);
		assertEquals(2, list.size());
		// The record list turns back into the same JSON text, so field order and values survive
		// the trip.
		assertEquals(records().toString(), JexAgentUtil.toJSONArray(list).toString());
	}

	@Test
	public void jexDataIsReadFromChannel() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONObject json = JexAgentUtil.createJSON("SVC", "WRK");
		json.put("NAME", "CPU");
		JexAgentUtil.sendData(out, json);
		// toJexData reads from a FileChannel, so the frame is written to a temporary file first.
		Path file = Files.createTempFile("frame", ".bin");
		Files.write(file, out.toByteArray());

		JexData data;
		try (FileChannel channel = FileChannel.open(file)) {
			data = JexAgentUtil.toJexData(channel);
		}
		JSONObject result = new JSONObject();
		data.toJSON(result);
		assertEquals("CPU", result.getString("NAME"));
		// The header still travels with the data after conversion.
		assertNotNull(JexAgentUtil.getHeader(result));
		Files.delete(file);
	}
}
