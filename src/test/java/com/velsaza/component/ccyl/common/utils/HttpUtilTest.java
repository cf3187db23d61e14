/*
 * Tests HttpUtil's POST helpers against a local JDK HttpServer on a system-chosen port that echoes
 * the request Content-Type and body. It covers a JSON body, a non-200 reply becoming an exception,
 * form encoding, a blank URL, and a multipart file upload with non-ASCII file and field values.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer server;
	private static String url;

	/** Answers every request with its content type and body, and with 500 under /fail. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back afterwards to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The echo joins Content-Type and body with |, so each test can check both from one
			// string.
			String body = exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// The length is the UTF-8 byte count, not the char count, because the body may hold
			// non-ASCII text.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, bytes.length);
			// Closing the response stream completes the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void postsJsonAndFailsOnNon200() throws Exception {
		// A String body is sent as application/json.
		assertEquals("application/json|{\"a\":1}", HttpUtil.doHttpPost(url + "/json", "{\"a\":1}"));
		try {
			HttpUtil.doHttpPost(url + "/fail", "{}");
			fail();
		} catch (Exception e) {
			// The message starts with the status code and ends with the response body.
			assertTrue(e.getMessage(), e.getMessage().startsWith("500") && e.getMessage().endsWith("application/json|{}"));
		}
	}

	@Test
	public void postsFormAndBlankUrlGivesEmpty() throws Exception {
		String answer = HttpUtil.doHttpPost(url + "/form", Collections.singletonMap("name", "a b"));
		// The space in "a b" is form-encoded as +; only the start of the content type is checked,
		// so any suffix after it is allowed.
		assertTrue(answer, answer.startsWith("application/x-www-form-urlencoded") && answer.endsWith("|name=a+b"));
		// A blank URL gives an empty string rather than an exception.
		assertEquals("", HttpUtil.doHttpPost(" ", Collections.singletonMap("name", "x")));
	}

	@Test
	public void postsFileAsMultipart() throws Exception {
		// A non-ASCII file name checks that the multipart header keeps it intact.
		File file = tmp.newFile("übersicht-报告.txt");
		FileUtils.writeStringToFile(file, "file-bytes", StandardCharsets.UTF_8);
		String answer = HttpUtil.doFileHttpPost(url + "/file", "doc", file, Collections.singletonMap("author", "李雷 Müller"));
		// The Content-Type carries the boundary and a UTF-8 charset.
		assertTrue(answer, answer.startsWith("multipart/form-data; boundary=") && answer.contains("; charset=UTF-8|"));
		assertTrue(answer, answer.contains("name=\"doc\"; filename=\"übersicht-报告.txt\""));
		// The file's bytes follow the blank line after the part headers and end with CRLF.
		assertTrue(answer, answer.contains("\r\n\r\nfile-bytes\r\n"));
		// The text field arrives as its own part with its non-ASCII text intact.
		assertTrue(answer, answer.contains("name=\"author\"") && answer.contains("\r\n\r\n李雷 Müller\r\n"));
	}
}
