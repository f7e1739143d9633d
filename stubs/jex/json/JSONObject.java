// Stand-in for the JEX framework class JSONObject.
package jex.json;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A JSON object that keeps its keys in insertion order.
 * Parsing and writing are handed to json-simple.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final ContainerFactory FACTORY = new ContainerFactory() {
		@SuppressWarnings("rawtypes")
		public Map createObjectContainer() {
			return new JSONObject();
		}

		@SuppressWarnings("rawtypes")
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	static Object parse(String json) {
		try {
			return new JSONParser().parse(json, FACTORY);
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid JSON :: " + json, e);
		}
	}

	public static JSONObject fromObject(String json) {
		return (JSONObject) parse(json);
	}

	public static JSONArray fromArray(String json) {
		return (JSONArray) parse(json);
	}

	public Enumeration<String> keys() {
		return Collections.enumeration(keySet());
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public JSONObject getJSONObject(String key) {
		return (JSONObject) get(key);
	}

	public JSONArray getJSONArray(String key) {
		return (JSONArray) get(key);
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	@Override
	public String toString() {
		return JSONValue.toJSONString(this);
	}
}
