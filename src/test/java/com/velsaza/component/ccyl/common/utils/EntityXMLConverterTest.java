/*
 * Tests EntityXMLConverter: XStream round trips of annotated classes, null and failure handling,
 * an extra custom converter, and string helpers that cut out, read and rename elements.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EntityXMLConverterTest {

	@XStreamAlias("person")
	public static class Person {
		String name;
		int age;
		List<String> tags;
		Date born;
		Object extra;
	}

	@XStreamAlias("tagged")
	public static class Tagged {
		@XStreamAsAttribute
		String id;
		String text;
	}

	@Test
	public void entityToXmlAndBack() {
		Person person = new Person();
		person.name = "Ann";
		person.age = 30;
		person.tags = new ArrayList<>(Arrays.asList("a", "b"));
		// One day after the epoch in milliseconds; only equality after the round trip matters.
		person.born = new Date(86400000L);
		String xml = EntityXMLConverter.entity2Xml(person);

		Person back = EntityXMLConverter.xml2Entity(xml, Person.class);
		assertEquals("Ann", back.name);
		assertEquals(30, back.age);
		assertEquals(person.tags, back.tags);
		assertEquals(person.born, back.born);
		// A null entity gives an empty string, not null.
		assertEquals("", EntityXMLConverter.entity2Xml(null));

		// With a StringBuilder in extra, reading back yields null rather than an exception.
		person.extra = new StringBuilder("x");
		assertNull(EntityXMLConverter.xml2Entity(EntityXMLConverter.entity2Xml(person), Person.class));

		// A converter that reads born as a count of days since the epoch.
		AbstractSingleValueConverter days = new AbstractSingleValueConverter() {
			@Override
			public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
				return Date.class == type;
			}

			@Override
			public Object fromString(String str) {
				// For example, "2" becomes 2 × 86400000 ms.
				return new Date(Long.parseLong(str) * 86400000L);
			}
		};
		// The unknown element x is ignored, and the extra converter handles born.
		Person converted = EntityXMLConverter.xml2Entity("<person><name>Bo</name><born>2</born><x>1</x></person>", Person.class, days);
		assertEquals("Bo", converted.name);
		assertEquals(new Date(2 * 86400000L), converted.born);
		// A leading XML declaration is accepted.
		assertEquals("Cy", EntityXMLConverter.xml2Entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<person><name>Cy</name></person>", Person.class).name);

		Tagged tagged = new Tagged();
		tagged.id = "T1";
		tagged.text = "hello";
		// @XStreamAsAttribute writes id as an attribute of the element, and it still reads back.
		Tagged taggedBack = EntityXMLConverter.xml2Entity(EntityXMLConverter.entity2Xml(tagged), Tagged.class);
		assertEquals("T1", taggedBack.id);
		assertEquals("hello", taggedBack.text);
		// Null fields come back as null.
		taggedBack = EntityXMLConverter.xml2Entity(EntityXMLConverter.entity2Xml(new Tagged()), Tagged.class);
		assertNull(taggedBack.id);
		assertNull(taggedBack.text);
	}

	@Test
	public void cutsAndRenamesElements() {
		String xml = "<a><b> 1 </b><c/><c>2</c></a>";
		// The element is cut out with its tags and inner spaces kept.
		assertEquals("<b> 1 </b>", EntityXMLConverter.getElementXml(xml, "b"));
		// A missing element gives an empty string.
		assertEquals("", EntityXMLConverter.getElementXml(xml, "d"));
		// The value is the inner text, trimmed.
		assertEquals("1", EntityXMLConverter.getElementValue(xml, "b"));
		assertEquals("", EntityXMLConverter.getElementValue(null, "b"));
		// Both the opening and the closing tag are renamed.
		assertEquals("<a><x> 1 </x><c/><c>2</c></a>", EntityXMLConverter.changeElement(xml, "b", "x"));
		// Each entry is "old,new", and every matching tag is renamed, including the self-closing
		// c.
		assertEquals("<r><b> 1 </b><y/><y>2</y></r>", EntityXMLConverter.changeElements(xml, Arrays.asList("a,r", "c,y")));
	}
}
