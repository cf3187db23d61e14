/*
 * Pins JSONUtil's behaviour on a public-field bean. Writing turns null strings into "" and null
 * lists into [], keeps null map values, sorts keys and drops excluded names. Reading works from
 * text or an existing object, and the text "null" gives an empty list or a fresh bean.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONUtilTest {

	public static class Bean {
		public String name;
		public List<String> tags;
		public Map<String, String> attrs;
		public String secret;
	}

	@Test
	public void writesDefaultsExcludesAndReadsBack() {
		Bean bean = new Bean();
		bean.attrs = new HashMap<>();
		bean.attrs.put("k", null);
		bean.secret = "s";
		// name and tags are null here but come out as "" and []. The null map value stays null.
		// Keys appear in alphabetical order, not field order.
		assertEquals("{\"attrs\":{\"k\":null},\"name\":\"\",\"secret\":\"s\",\"tags\":[]}", JSONUtil.toJSON(bean));
		// Names passed after the bean are left out of the output.
		assertEquals("{\"attrs\":{\"k\":null},\"name\":\"\",\"tags\":[]}", JSONUtil.toJSON(bean, "secret"));

		Bean back = JSONUtil.parseObject("{\"name\":\"n\",\"tags\":[\"t\"],\"secret\":\"s\"}", Bean.class);
		assertEquals("n", back.name);
		assertEquals(Collections.singletonList("t"), back.tags);
		// The cast selects the overload that converts an already-built object such as a map, not
		// JSON text.
		assertEquals("n", JSONUtil.parseObject((Object) Collections.singletonMap("name", "n"), Bean.class).name);

		List<Bean> list = JSONUtil.parseArray("[{\"name\":\"a\"},{\"name\":\"b\"}]", Bean.class);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.get(0).name, list.get(1).name));
		// A "null" array body yields an empty list rather than null.
		assertEquals(0, JSONUtil.parseArray("null", Bean.class).size());

		// A "null" object body still returns a new instance, with its fields left at their
		// defaults.
		Bean empty = JSONUtil.parseObject("null", Bean.class);
		assertNotNull(empty);
		assertNull(empty.name);
	}
}
