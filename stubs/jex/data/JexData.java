// Stand-in for the JEX framework class JexData.
package jex.data;

import jex.json.JSONObject;

/**
 * A record of named fields.
 */
public class JexData {

	private String _strId = null;

	private final JSONObject _fields = new JSONObject();

	public JexData() {
	}

	public JexData(String id) {
		_strId = id;
	}

	public void setJSONData(JSONObject json) {
		_fields.putAll(json);
	}

	public void toJSON(JSONObject json) {
		json.putAll(_fields);
	}
}
