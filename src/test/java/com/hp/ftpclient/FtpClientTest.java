/*
 * Runs FtpClient against an embedded Apache FtpServer with one user whose home folder lives in a
 * JUnit temporary folder. The server starts once for the class. Before each test the home folder
 * is emptied and the reply buffer renewed, and after each test any client in the field is closed.
 * Every reply the client hands to its FtpMsgHandler is added as one line to that buffer, so tests
 * check both files on disk and reply codes. The last test drives FtpResponseFactory directly on a
 * byte stream.
 */
package com.hp.ftpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs FtpClient against an Apache FtpServer on port 21 */
public class FtpClientTest {

	/**
	 * As a class rule the folder exists before start_server and outlives stop_server; both home
	 * and the local files of the tests are made in it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static FtpServer server;
	/**
	 * The user's FTP root, which tests read on disk to confirm what the server did.
	 */
	private static File home;

	/**
	 * Each reply seen by the handler, followed by a newline; the tests search it with indexOf.
	 */
	private StringBuffer replies;
	/**
	 * JUnit makes a new instance for each test, so this is null unless the test assigns it; tests
	 * expecting a failed login leave it unset.
	 */
	private FtpClient client;

	@BeforeClass
	public static void start_server() throws Exception {
		home = tmp.newFolder("home");
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Write permission is needed by the put, move, unlink, mkdir and rmdir tests.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		um.save(user);

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		// connect passes no port, so the server listens on the standard FTP port.
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	@AfterClass
	public static void stop_server() {
		server.stop();
	}

	@Before
	public void clear_home() throws IOException {
		// Deletes plain files and empty folders only; the directories test removes its own folder
		// with rmdir.
		for (File f : home.listFiles()) {
			f.delete();
		}
		replies = new StringBuffer();
	}

	@After
	public void close_client() throws Exception {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * The constructor logs in, so a refused password surfaces here as FtpException; pasv picks
	 * passive or active data connections, bin binary or text transfers.
	 */
	private FtpClient connect(String pass, boolean pasv, boolean bin) throws Exception {
		return new FtpClient("localhost", "user", pass, new FtpMsgHandler() {
			public void response_msg(String msg) {
				replies.append(msg).append("\n");
			}
		}, pasv, bin);
	}

	/**
	 * Written outside home, so the file only reaches home through an upload.
	 */
	private File local(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("US-ASCII"));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "US-ASCII");
	}

	@Test
	public void login_hands_greeting_and_replies_to_handler() throws Exception {
		client = connect("secret", true, true);
		// The handler gets each reply in brackets, and the 220 greeting must come first, before
		// the 230 login and 200 replies.
		assertTrue(replies.toString(), replies.toString().startsWith("[220"));
		assertTrue(replies.indexOf("[230") > 0);
		assertTrue(replies.indexOf("[200") > 0);
	}

	@Test
	public void wrong_password_is_exception_with_server_reply() throws Exception {
		try {
			connect("wrong", true, true);
			fail();
		} catch (FtpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("530"));
		}
	}

	@Test
	public void directories() throws Exception {
		client = connect("secret", true, true);
		client.mkdir("sub");
		assertTrue(new File(home, "sub").isDirectory());
		client.chdir("sub");
		client.pwd();
		// The 257 reply to PWD quotes the folder from the user's root, so "/sub" proves chdir took
		// effect.
		assertTrue(replies.toString(), replies.indexOf("[257 \"/sub\"") > 0);
		client.chdir("..");
		client.rmdir("sub");
		assertFalse(new File(home, "sub").exists());
	}

	/**
	 * Starts on an empty home, so the first listing has no names.
	 */
	private void transfers(boolean pasv) throws Exception {
		client = connect("secret", pasv, true);
		assertEquals(0, client.ls().length);
		client.put(local("up.txt", "hello\n").getPath(), "f.txt");
		assertEquals("hello\n", read(new File(home, "f.txt")));

		File down = new File(tmp.getRoot(), "down.txt");
		client.get("f.txt", down.getPath());
		assertEquals("hello\n", read(down));
		// A folder and a file under a missing folder cannot be opened for writing; get must report
		// both as IOException.
		String[] unwritable = {tmp.getRoot().getPath(), new File(tmp.getRoot(), "none/down.txt").getPath()};
		for (String path : unwritable) {
			try {
				client.get("f.txt", path);
				fail(path);
			} catch (IOException e) {
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.get("f.txt", out);
		assertEquals("hello\n", out.toString("US-ASCII"));
		assertEquals("hello\n", client.view("f.txt", "US-ASCII"));

		client.put(local("up2.txt", "x").getPath(), "g.txt");
		String[] names = client.ls();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"f.txt", "g.txt"}, names);
		// The long listing puts other columns before the name, so its index is above zero.
		assertTrue(client.dir().indexOf("f.txt") > 0);
	}

	@Test
	public void transfers_in_passive_mode() throws Exception {
		transfers(true);
		// 227 is the reply to PASV, so it appears only in passive mode.
		assertTrue(replies.indexOf("[227") > 0);
	}

	@Test
	public void transfers_in_active_mode() throws Exception {
		transfers(false);
		assertTrue(replies.indexOf("[227") < 0);
	}

	@Test
	public void set_passive_switches_mode() throws Exception {
		client = connect("secret", false, true);
		client.set_passive(true);
		client.ls();
		assertTrue(replies.indexOf("[227") > 0);
		client.set_passive(false);
		// Cleared so only the replies of the second listing count: a 200 and no 227.
		replies.setLength(0);
		client.ls();
		assertTrue(replies.toString(), replies.indexOf("[200") >= 0);
		assertTrue(replies.indexOf("[227") < 0);
	}

	@Test
	public void set_binary_changes_line_ends() throws Exception {
		client = connect("secret", true, false);
		client.put(local("lines", "a\nb\n").getPath(), "lines");
		// Text mode gives CR LF line ends; binary returns the bytes as stored.
		assertEquals("a\r\nb\r\n", client.view("lines", "US-ASCII"));
		client.set_binary(true);
		assertEquals("a\nb\n", client.view("lines", "US-ASCII"));
	}

	@Test
	public void missing_file_is_exception_with_server_reply() throws Exception {
		client = connect("secret", true, true);
		try {
			client.get("none", new ByteArrayOutputStream());
			fail();
		} catch (FtpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("550"));
		}
	}

	@Test
	public void move_and_unlink() throws Exception {
		client = connect("secret", true, true);
		client.put(local("a", "a").getPath(), "a");
		client.move("a", "b");
		assertFalse(new File(home, "a").exists());
		assertEquals("a", read(new File(home, "b")));
		client.unlink("b");
		assertFalse(new File(home, "b").exists());
	}

	@Test
	public void modtime_gives_time_of_file() throws Exception {
		File f = new File(home, "m");
		Files.write(f.toPath(), new byte[1]);
		// The expected MDTM text is the same instant formatted in UTC to seconds; startsWith
		// allows a fraction after it.
		f.setLastModified(1234567890000L);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		client = connect("secret", true, true);
		assertTrue(client.modtime("m").startsWith(fmt.format(new java.util.Date(1234567890000L))));
	}

	@Test
	public void close_sends_quit() throws Exception {
		// close sends QUIT, answered by 221.
		connect("secret", false, true).close();
		assertTrue(replies.toString(), replies.indexOf("[221") > 0);
	}

	@Test
	public void line_break_in_argument_is_refused_before_sending() throws Exception {
		client = connect("secret", true, true);
		client.put(local("k", "k").getPath(), "k");
		try {
			// CR LF in the argument would carry a second command; chdir must refuse it with
			// IOException before sending.
			client.chdir("x\r\nDELE k");
			fail();
		} catch (IOException e) {
		}
		client.pwd();
		assertTrue(new File(home, "k").exists());
		// The last reply must answer PWD at the root, showing neither the CWD nor the DELE reached
		// the server.
		assertTrue(replies.toString(), replies.toString().endsWith("[257 \"/\" is current directory.]\n"));
	}

	@Test
	public void multi_line_reply_is_one_response() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(
			"230-Welcome\r\n230-230 still text\r\n230 Logged in\r\n200 ok\r\n".getBytes("US-ASCII"));
		FtpResponseFactory fac = new FtpResponseFactory();
		FtpResponse resp = fac.get_response(in);
		assertEquals(230, resp.getCode());
		// Lines after the first are joined with a newline and a space.
		assertEquals("230-Welcome\n 230-230 still text\n 230 Logged in", resp.getResponse());
		// The 200 line stays unread in the stream and becomes the next response.
		assertEquals("200 ok", fac.get_response(in).getResponse());
	}
}
