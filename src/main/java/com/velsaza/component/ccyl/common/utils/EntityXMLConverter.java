/*
 * Converts between XML and beans with XStream and offers plain-text helpers that cut out or rename
 * elements by exact tag strings. xml2Entity takes the first tag's name as the root and wraps the
 * document so XStream's object stream can read it. It then deserialises under a type whitelist
 * limited to the target class, its package, common value types and collections; any failure is
 * logged and gives null. entity2Xml writes an object without reference attributes.
 */
package com.velsaza.component.ccyl.common.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ObjectInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体bean与xml转换工具
 *
 */
public final class EntityXMLConverter {

	private static Logger log = LoggerFactory.getLogger(EntityXMLConverter.class);

	private static final String REPLACE_STR = "<object-stream>%s</object-stream>";

	private EntityXMLConverter() {
	}

	public static <T> T xml2Entity(final String xml, final Class<T> clazz) {
		return xml2Entity(xml, clazz, null);
	}


	@SuppressWarnings("unchecked")
	public static <T> T xml2Entity(final String xml, final Class<T> clazz, final SingleValueConverter converter) {
		// An XML declaration may only open a document, so it is dropped before the wrapping below.
		final String body = RegExUtils.removeFirst(xml, "(?s)^\\s*<\\?xml\\s.*?\\?>");
		// 解析根key
		final int startPos = StringUtils.indexOf(body, "<");
		final int endPos = StringUtils.indexOf(body, ">");
		// Example: a body starting with <order id="7"> or with <order/> gives the root name order;
		// the first '<' after any declaration must open the root element for the alias to match.
		final String rootName = RegExUtils.removeFirst(StringUtils.substring(body, startPos + 1, endPos), "(?s)[\\s/].*");

		// createObjectInputStream consumes the object-stream root, so the wrapped document becomes
		// its single child and readObject returns it as one object.
		final String entityXml = String.format(REPLACE_STR, body);

		final XStream xstream = new XStream();
		// NONE first clears XStream's permissions, so only the types allowed on the following
		// lines can be instantiated.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { clazz, String.class, Date.class, BigDecimal.class, BigInteger.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		// getPackage can return null, for example for a class in the unnamed package, and then no
		// package wildcard is added.
		if (null != clazz.getPackage()) {
			xstream.allowTypesByWildcard(new String[] { clazz.getPackage().getName() + ".*" });
		}
		// Elements with no matching field are skipped instead of failing the read.
		xstream.ignoreUnknownElements();
		xstream.alias(rootName, clazz);

		xstream.autodetectAnnotations(true);

		if (null != converter) {
			xstream.registerConverter(converter);
		}

		T entity = null;
		StringReader reader = null;
		ObjectInputStream in = null;
		try {
			reader = new StringReader(entityXml);
			in = xstream.createObjectInputStream(reader);
			entity = (T) in.readObject();
		} catch (final Exception e) {
			// Any failure, including a type outside the whitelist, is logged and leaves entity
			// null, so callers must check for null.
			log.error("EntityXMLConverter ## xmlToEntity -> Exception", e);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(in);
		}
		return entity;
	}

	/**
	 * 将bean对象转成xml的段落
	 *
	 * @param entity
	 * @return
	 */
	public static String entity2Xml(final Object entity) {
		if (null == entity) {
			return "";
		}
		final XStream xstream = new XStream();
		// Without references, an object met twice is written out in full both times, and a graph
		// with a cycle cannot be written.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.autodetectAnnotations(true);
		return xstream.toXML(entity);
	}

	/**
	 * 截取xml中指定元素的段落（含头尾key）
	 *
	 * @param xml
	 * @param element
	 * @return
	 */
	public static String getElementXml(final String xml, final String element) {

		String resultXml = "";

		if (xml != null) {
			// Matches only a bare opening tag, so <b id="1"> is not found, and stops at the first
			// closing tag; example: <a><b>1</b></a> with element b gives <b>1</b>.
			final int startPos = StringUtils.indexOf(xml, "<" + element + ">");
			if (startPos == -1) {
				return resultXml;
			}
			final int endPos = StringUtils.indexOf(xml, "</" + element + ">");
			if (endPos == -1) {
				return resultXml;
			}
			resultXml = xml.substring(startPos, endPos + ("</" + element + ">").length());
		}
		return resultXml;
	}

	/**
	 * 将xml段落获取需要的值
	 *
	 * @param xml
	 * @param element
	 * @return
	 */
	public static String getElementValue(final String xml, final String element) {

		String resultXml = "";

		if (xml != null) {
			final int startPos = StringUtils.indexOf(xml, "<" + element + ">");
			if (startPos == -1) {
				return resultXml;
			}
			final int endPos = StringUtils.indexOf(xml, "</" + element + ">");
			if (endPos == -1) {
				return resultXml;
			}
			// The text between the tags is trimmed and any inner markup is kept; example: <b> 1
			// </b> gives 1.
			resultXml = xml.substring(startPos + ("<" + element + ">").length(), endPos).trim();
		}
		return resultXml;
	}

	/**
	 * 将xml段落key头和尾转成需要的key
	 *
	 * @param xml
	 * @param element
	 * @param target
	 * @return
	 */
	public static String changeElement(final String xml, final String element, final String target) {

		// Replaces every occurrence of the bare opening and closing tags; self-closing forms and
		// tags with attributes stay unchanged.
		String resultXml = xml.replace("<" + element + ">", "<" + target + ">");
		resultXml = resultXml.replace("</" + element + ">", "</" + target + ">");
		return resultXml;
	}

	/**
	 * 将xml段落key头和尾转成需要的key
	 *
	 * @param xml
	 * @param objs
	 * @return
	 */
	public static String changeElements(final String xml, final List<String> objs) {

		String resultXml = xml;
		for (final String obj : objs) {
			// Each entry must hold the old and new names separated by a comma, and entries apply
			// in order, so "a,b" followed by "b,c" turns every a tag into c.
			final String[] tmp = obj.split(",");
			resultXml = resultXml.replace("<" + tmp[0] + "/>", "<" + tmp[1] + "/>");
			resultXml = resultXml.replace("<" + tmp[0] + ">", "<" + tmp[1] + ">");
			resultXml = resultXml.replace("</" + tmp[0] + ">", "</" + tmp[1] + ">");
		}
		return resultXml;
	}

}
