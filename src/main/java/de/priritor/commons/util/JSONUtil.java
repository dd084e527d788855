package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/**
 * JSON helpers, through Jackson.
 *
 */
public final class JSONUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

	private JSONUtil() {
	}

	/**
	 * The object as JSON, e.g. for a log line
	 * @param object the object to write, may be null
	 * @return the JSON text, or the object's toString() if it can't be written as JSON
	 */
	public static String asJson(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			return String.valueOf(object);
		}
	}

}
