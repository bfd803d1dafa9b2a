/*
 * Stand-in for the JSON library's JSONObject: only the members this project calls.
 * Parsing and writing are handed on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap {

	public static JSONObject parse(String text) throws IOException {
		return (JSONObject) JSONArray.parseValue(text);
	}

	public String toString() {
		return org.json.simple.JSONValue.toJSONString(this);
	}
}
