// Stand-in for the JEX framework class JexDomainUtil.
package jex.util;

import jex.data.JexData;
import jex.json.JSONObject;

/**
 * Turns a JSON message into JexData.
 */
public class JexDomainUtil {

	public static final String KEY_ID = "SVC_ID";

	/**
	 * the id of the message: its SVC_ID, at the top or in its header object
	 */
	public static String getJSON2Id(String json) {
		JSONObject message = JSONObject.fromObject(json);
		if (message.get(KEY_ID) != null) {
			return message.getString(KEY_ID);
		}
		for (Object value : message.values()) {
			if (value instanceof JSONObject && ((JSONObject) value).get(KEY_ID) != null) {
				return ((JSONObject) value).getString(KEY_ID);
			}
		}
		return null;
	}

	public static void setJSON2JexData(JexData data, String json) {
		data.setJSONData(JSONObject.fromObject(json));
	}
}
