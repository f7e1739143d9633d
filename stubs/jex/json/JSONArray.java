// Stand-in for the JEX framework class JSONArray.
package jex.json;

import java.util.ArrayList;

import org.json.simple.JSONValue;

/**
 * A JSON array; writing is handed to json-simple.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public JSONObject getJSONObject(int index) {
		return (JSONObject) get(index);
	}

	public String getString(int index) {
		Object value = get(index);
		return value == null ? null : String.valueOf(value);
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
