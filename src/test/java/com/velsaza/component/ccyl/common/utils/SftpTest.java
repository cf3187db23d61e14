/*
 * Runs both SFTP helpers against an in-process Apache SSHD server started fresh for each test.
 * Each server accepts only user/secret and maps the served filesystem onto a temporary folder, so
 * files written remotely can be checked directly on disk. FileSftpUtil is driven through
 * SftpConnectInfo and needs no host key. SFTPUtil returns a channel only once known_hosts lists
 * the server's key. Both tests finish by confirming the client left no session on the server and
 * no connect thread in this JVM.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.velsaza.component.ccyl.common.utils.FileSftpUtil.SftpConnectInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SftpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SshServer sshd;
	private File root;

	@Before
	public void startServer() throws Exception {
		// Everything the server stores lands under this folder, so "in/box/a.txt" remotely is
		// root/in/box/a.txt here.
		root = tmp.newFolder("root");
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// The host key is generated into the temporary folder, so each run has its own key that
		// must be read back for known_hosts.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.key")));
		// Only this pair is accepted, so info("wrong") gives a connection that fails
		// authentication.
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		// No port is set, so the server picks one and tests read it back through getPort().
		sshd.start();
	}

	@After
	public void stopServer() throws Exception {
		sshd.stop(true);
	}

	/**
	 * The inner class needs an enclosing FileSftpUtil instance, hence the throwaway object. The
	 * relative path "in/box" resolves under root.
	 */
	private SftpConnectInfo info(String password) {
		SftpConnectInfo info = new FileSftpUtil().new SftpConnectInfo();
		info.setHost("127.0.0.1");
		info.setPort(sshd.getPort());
		info.setUserName("user");
		info.setPassword(password);
		info.setPath("in/box");
		return info;
	}

	/** The server holds no session and this JVM no JSch connect thread once the client has gone. */
	private void assertNoOpenSession() throws InterruptedException {
		// Closing happens asynchronously, so this polls up to 50 × 100 ms, about five seconds,
		// before asserting.
		for (int i = 0; i < 50 && (!sshd.getActiveSessions().isEmpty() || connectThreadAlive()); i++) {
			Thread.sleep(100);
		}
		assertTrue(sshd.getActiveSessions().isEmpty());
		assertFalse(connectThreadAlive());
	}

	private static boolean connectThreadAlive() {
		// Connect threads are found by their name prefix.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Connect thread"));
	}

	private static ByteArrayInputStream text(String value) {
		return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void fileSftpUploadsUnderFreeNameAndDownloads() throws Exception {
		assertEquals("a.txt", FileSftpUtil.upload("a.txt", info("secret"), text("one")));
		// The name is already taken, so "-1" is inserted before the extension.
		assertEquals("a-1.txt", FileSftpUtil.upload("a.txt", info("secret"), text("two")));
		assertEquals("one", FileUtils.readFileToString(new File(root, "in/box/a.txt"), StandardCharsets.UTF_8));
		assertEquals("two", FileSftpUtil.download("a-1.txt", info("secret")));
		SftpConnectInfo blocked = info("secret");
		// "a.txt" is a file, so the remote directories cannot be created and the upload reports
		// failure with "".
		blocked.setPath("in/box/a.txt/sub");
		assertEquals("", FileSftpUtil.upload("c.txt", blocked, text("x")));
		assertFalse(new File(root, "in/box/c.txt").exists());
		assertNoOpenSession();

		boolean[] completed = {false};
		// A failed login also returns "" and still runs the callback, which the flag records.
		assertEquals("", FileSftpUtil.upload("b.txt", info("wrong"), text("x"), () -> completed[0] = true));
		assertTrue(completed[0]);
		assertFalse(new File(root, "in/box/b.txt").exists());
		// A failed login makes download return null, not "".
		assertNull(FileSftpUtil.download("a.txt", info("wrong")));
	}

	@Test
	public void sftpUtilNeedsKnownHostAndWorksOnFiles() throws Exception {
		String home = System.getProperty("user.home");
		// SFTPUtil looks for known_hosts under user.home, so it is pointed at the temporary folder
		// and restored in finally.
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		try {
			// With no known_hosts entry yet, create returns null instead of a channel.
			assertNull(SFTPUtil.create("127.0.0.1", sshd.getPort(), "user", "secret"));
			String key = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
			// A non-default port needs the bracketed "[host]:port" form for the entry to match.
			FileUtils.writeStringToFile(new File(tmp.getRoot(), ".ssh/known_hosts"),
					"[127.0.0.1]:" + sshd.getPort() + " " + key + "\n", StandardCharsets.UTF_8);
			ChannelSftp sftp = SFTPUtil.create("127.0.0.1", sshd.getPort(), "user", "secret");

			// The missing /s and /s/t directories are created before the file is written.
			assertTrue(SFTPUtil.upload(sftp, "/s/t", text("data"), "f.txt"));
			// The relative path resolves against the login directory, which is the served root.
			assertTrue(SFTPUtil.ls(sftp, "s/t").contains("f.txt"));
			assertEquals("data", IOUtils.toString(SFTPUtil.load(sftp, "/s/t", "f.txt"), StandardCharsets.UTF_8));
			// As in the other test, a path through a file blocks directory creation, so the upload
			// returns false and writes nothing.
			assertFalse(SFTPUtil.upload(sftp, "/s/t/f.txt/u", text("x"), "g.txt"));
			assertFalse(new File(root, "s/t/g.txt").exists());
			SFTPUtil.rm(sftp, "/s/t/f.txt");
			assertFalse(new File(root, "s/t/f.txt").exists());
			SFTPUtil.mkdir(sftp, "/s/t/sub");
			assertTrue(new File(root, "s/t/sub").isDirectory());
			SFTPUtil.rmdir(sftp, "/s/t/sub");
			assertFalse(new File(root, "s/t/sub").exists());
			SFTPUtil.disconnect(sftp);
			// After disconnect the channel must report itself closed before the server-side check
			// runs.
			assertFalse(sftp.isConnected());
			assertNoOpenSession();
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
