/*
 * Tests ConfigUtil and SpringApplicationUtil inside a context loaded from config-context.xml.
 * Besides its base properties, the context is expected to read an extra file whose path comes from
 * the ccyl.test.config system property, set before the context starts and cleared in finally. The
 * test covers typed getters with and without defaults, missing keys, a system property override,
 * reloading a changed file, and bean lookup by name and type.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConfigUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsTypedValuesAndRefreshes() throws Exception {
		File extra = tmp.newFile("extra.properties");
		FileUtils.writeStringToFile(extra, "cfg.refresh=one\ncfg.gone=x\n", StandardCharsets.UTF_8);
		// Set before the context is created, so that its configuration can see the path.
		System.setProperty("ccyl.test.config", extra.getAbsolutePath());
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config-context.xml")) {
			assertEquals("base", ConfigUtil.getProperty("cfg.name"));
			// read from inside the drools-core jar
			assertNotNull(ConfigUtil.getProperty("drools.version", null));
			assertEquals("d", ConfigUtil.getProperty("cfg.missing", "d"));
			// cfg.int reads back as the Integer 42.
			assertEquals(Integer.valueOf(42), ConfigUtil.getInteger("cfg.int"));
			// cfg.bad yields the default 7 instead of throwing.
			assertEquals(Integer.valueOf(7), ConfigUtil.getInteger("cfg.bad", 7));
			assertEquals(Double.valueOf(2.5), ConfigUtil.getDouble("cfg.double"));
			assertEquals(Double.valueOf(1.5), ConfigUtil.getDouble("cfg.missing", 1.5));
			assertTrue(ConfigUtil.getBoolean("cfg.bool"));
			assertTrue(ConfigUtil.getBoolean("cfg.missing", true));
			try {
				// Without a default, a missing key throws NoSuchElementException rather than
				// returning null.
				ConfigUtil.getProperty("cfg.missing");
				fail();
			} catch (NoSuchElementException expected) {
			}
			// A system property with the same name wins over the file value.
			System.setProperty("cfg.name", "sys");
			assertEquals("sys", ConfigUtil.getProperty("cfg.name"));
			// Cleared at once so the override does not leak into later reads.
			System.clearProperty("cfg.name");

			assertEquals("one", ConfigUtil.getProperty("cfg.refresh"));
			// The new content drops cfg.gone, so after the reload that key must vanish too.
			FileUtils.writeStringToFile(extra, "cfg.refresh=two\n", StandardCharsets.UTF_8);
			// The reload happens in the background, so poll up to 50 times at 100 ms, five seconds
			// in all.
			for (int i = 0; i < 50 && !"two".equals(ConfigUtil.getProperty("cfg.refresh")); i++) {
				Thread.sleep(100);
			}
			assertEquals("two", ConfigUtil.getProperty("cfg.refresh"));
			// The old cfg.gone value is not kept after the reload.
			assertNull(ConfigUtil.getProperty("cfg.gone", null));

			assertEquals("hello", SpringApplicationUtil.getBean("greeting"));
			// Looking up ConfigUtil by type returns the same object the context holds.
			assertSame(context.getBean(ConfigUtil.class), SpringApplicationUtil.getBean(ConfigUtil.class));
			assertEquals("hello", SpringApplicationUtil.getBean("greeting", String.class));
		} finally {
			// Clears the path so later contexts do not read the temp file.
			System.clearProperty("ccyl.test.config");
		}
	}
}
