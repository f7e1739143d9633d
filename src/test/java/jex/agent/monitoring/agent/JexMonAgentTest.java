/*
 * Checks the JEXMON service: an agent sends monitoring items in a REC array and the server stores
 * each item in JexMonitringData, in a pool per item ID, keyed by project. The target value decides
 * the inner key: BOX stores under the box id with AGNT_BX and AGNT_ID added to each record, CON
 * stores under box and agent joined by '_'. Sending null data removes the entry.
 */
package jex.agent.monitoring.agent;

import static jex.agent.JexAgentTestSupport.AGENT;
import static jex.agent.JexAgentTestSupport.BOX;
import static jex.agent.JexAgentTestSupport.PRJ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jex.agent.JexAgentTestSupport;
import jex.agent.JexAgentUtil;
import jex.json.JSONArray;
import jex.json.JSONObject;
import jex.resource.net.socket.JexSocketReader;

public class JexMonAgentTest {

	@BeforeAll
	public static void start() throws Exception {
		JexAgentTestSupport.startServer();
	}

	/**
	 * Sends one REC item per frame as JEXMON work SMS001; CMP tells the server whether DATA is a
	 * compressed record array.
	 */
	private static void send(JexSocketReader reader, String id, Object data, boolean compressed, String target) throws Exception {
		JSONObject item = new JSONObject();
		item.put("ID", id);
		item.put("DATA", data);
		item.put("CMP", compressed);
		item.put("TG", target);
		JSONArray rec = new JSONArray();
		rec.add(item);
		JSONObject json = JexAgentUtil.createJSON("JEXMON", "SMS001");
		json.put("REC", rec);
		JexAgentUtil.sendData(reader, json);
		// Only the first byte of the server's answer is read, and it must be 'O'.
		assertEquals('O', reader.getInputStream().read());
	}

	@Test
	public void monitoringDataIsStoredPerBoxAndAgent() throws Exception {
		JSONObject cpu = new JSONObject();
		cpu.put("NAME", "CPU");
		cpu.put("USE", "42");
		JSONArray records = new JSONArray();
		records.add(cpu);

		JexSocketReader reader = JexAgentTestSupport.signOn();
		send(reader, "SYS", JexAgentUtil.toCompress(records), true, "BOX");
		send(reader, "PROC", "running", false, "CON");
		// The map for the project is kept and checked again later, so the pool returns a live map,
		// not a copy.
		Map<String, Object> sys = JexMonitringData.getInstance().getPool("SYS").get(PRJ);
		assertEquals("[{\"NAME\":\"CPU\",\"USE\":\"42\",\"AGNT_BX\":\"BOX\",\"AGNT_ID\":\"AGENT\"}]", sys.get(BOX).toString());
		assertEquals("running", JexMonitringData.getInstance().getPool("PROC").get(PRJ).get(BOX + "_" + AGENT));

		send(reader, "SYS", null, false, "BOX");
		// Null data for a BOX target deletes that box's key from the same map.
		assertFalse(sys.containsKey(BOX));
		reader.close();
	}
}
