/*
 * Stand-in for the JSON library's JSONArray: only the members this project calls.
 * Parsing and writing are handed on to json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList {

	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public static JSONArray parse(String text) throws IOException {
		return (JSONArray) parseValue(text);
	}

	static Object parseValue(String text) throws IOException {
		try {
			return new JSONParser().parse(text, CONTAINERS);
		} catch (ParseException e) {
			throw new IOException("not JSON: " + e, e);
		}
	}

	public String toString() {
		return org.json.simple.JSONValue.toJSONString(this);
	}
}
