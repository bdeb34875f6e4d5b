/*
 * Drives one FTP session over a control socket to port 21. The constructor logs in and sets the
 * transfer type, and each public method then sends one or more commands and reads their replies.
 * Requests are built by FtpRequestFactory and written with send. Replies are read by
 * FtpResponseFactory, mostly shown through the message handler, and passed to panic_if_error,
 * which turns a code of 500 or more into FtpException. Transfers use a second socket, either
 * connected to the port a PASV reply names or accepted on a local listener announced with PORT.
 * All methods share the control streams, so calls must not overlap and each reply must be read
 * before the next request is sent.
 */
package com.hp.ftpclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class FtpClient {

	/**
	 * Copy buffer size for both transfer directions; each read moves at most this many bytes.
	 */
	private static final int BUFSZ = 65536;

	/**
	 * Local address of the control socket; start_data_server uses its bytes in the PORT argument,
	 * so the server connects back to the interface the control connection uses.
	 */
	private InetAddress control_connection_address;
	private Socket control_connection;
	private boolean passive;
	private boolean binary;
	/**
	 * Listener for active-mode data connections, null when none is open; start_data_server sets it
	 * and stop_data_server clears it together with data_port.
	 */
	private ServerSocket data_ssock;
	private InputStream control_istream;
	private OutputStream control_ostream;
	private FtpMsgHandler msghndlr;

	private FtpRequestFactory req_fac;
	private FtpResponseFactory resp_fac;
	/**
	 * Replaced on each do_passive call; only its port is used, because the data socket always
	 * connects to the control connection's peer host.
	 */
	private FtpResponse.InetAddressAndPortnum server_data_address;

	/**
	 * Accept timeout in milliseconds: if the server does not connect within 60 seconds, accept
	 * throws SocketTimeoutException.
	 */
	private static int so_timeout_value = 60000; /* 60sec. */
	/**
	 * PORT argument in the form h1,h2,h3,h4,p1,p2, built by start_data_server and reset to null by
	 * stop_data_server.
	 */
	private String data_port; /* address for PORT command */

	public FtpClient(String server, String user, String pass, FtpMsgHandler mh, boolean pasv, boolean bin)
			throws IOException, FtpException {
		super();

		control_connection = new Socket(server, 21);
		control_istream = control_connection.getInputStream();
		control_ostream = control_connection.getOutputStream();
		// Recorded first because start_data_server, called next in active mode, reads it.
		control_connection_address = control_connection.getLocalAddress();

		this.msghndlr = mh;
		this.passive = pasv;
		this.binary = bin;

		// In active mode the listener opens up front; the transfer methods reopen it when an
		// earlier transfer has closed it.
		if (!passive) {
			start_data_server();
		}

		req_fac = new FtpRequestFactory();
		resp_fac = new FtpResponseFactory();

		/* read greeting  */
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);

		/* now login */
		FtpRequest req = req_fac.user_name(user);
		req.send(control_ostream);
		resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);

		req = req_fac.password(pass);
		req.send(control_ostream);
		resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);

		/* set transfer type */
		if (binary) {
			req = req_fac.representation_type("I");
			req.send(control_ostream);
			resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);
		} else {
			req = req_fac.representation_type("A");
			req.send(control_ostream);
			resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);
		}
	}

	public void chdir(String dir)
                   throws IOException, FtpException {

		FtpRequest req = req_fac.change_working_directory(dir);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	/**
	 * Sends QUIT, closes any listener and the control socket, then nulls the streams, so a second
	 * call does nothing. A 5xx reply to QUIT throws before the sockets are closed.
	 */
	public void close()
		throws IOException, FtpException
	{
		if (control_connection != null && control_ostream != null && control_istream != null)
		{
			FtpRequest req = req_fac.logout();
			req.send(control_ostream);
			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);

			stop_data_server();
			control_connection.close();
			control_connection = null;
			control_ostream = null;
			control_istream = null;
		}
	}

	private void debug(String msg)
	{
		System.err.println(msg);
	}

	public String dir() throws IOException, FtpException {
		return dir(null);
	}

	/**
	 * Sends LIST and collects the whole listing in memory; a null pathname sends LIST without an
	 * argument.
	 */
	public String dir(String pathname) throws IOException, FtpException {

		FtpRequest req = req_fac.list(pathname);
		byte [] b = do_receive(req);
		String ret = null;
		try {
			ret = new String(b, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			ret = new String(b);
		}
		return ret;
	}

	/**
	 * Sends PASV and keeps the parsed address; it must run before the transfer command so the data
	 * socket can connect first.
	 */
	private void do_passive() throws IOException, FtpException {

		FtpRequest req = req_fac.passive();
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);

		server_data_address = resp.find_address();
	}

	/**
	 * Announces the current listener; data_port must already be set, which the callers ensure by
	 * checking data_ssock first.
	 */
	private void do_port() throws IOException, FtpException {

		FtpRequest req = req_fac.data_port(data_port);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	private byte[] do_receive(FtpRequest req) throws IOException, FtpException {

		ByteArrayOutputStream barr = new ByteArrayOutputStream();
		do_receive(req, barr);
		return barr.toByteArray();
	}

	/**
	 * Runs one download: opens the data connection, sends req, copies the data into os until end
	 * of stream, closes the socket and reads the completion reply. Passive mode connects before
	 * sending req. Active mode sends req first and only then accepts, because the server connects
	 * after it receives the command.
	 */
	private void do_receive(FtpRequest req, OutputStream os) throws IOException, FtpException {

		Socket dsock = null;
		try {

			if (passive) {
				do_passive();
				dsock = new Socket(control_connection.getInetAddress(),
													server_data_address.port);

				req.send(control_ostream);
				// This is the preliminary reply; the completion reply is read after the data has
				// been copied.
				FtpResponse resp = resp_fac.get_response(control_istream);
				msghndlr.response_msg(resp.toString());
				panic_if_error(resp);
			} else {
				if (data_ssock == null) {
					start_data_server();
				}
				do_port();

				req.send(control_ostream);
				FtpResponse resp = resp_fac.get_response(control_istream);
				msghndlr.response_msg(resp.toString());
				panic_if_error(resp);

				// Blocks until the server connects or the 60-second timeout expires.
				dsock = data_ssock.accept();
			}
			InputStream in = dsock.getInputStream();
			byte [] b = new byte[BUFSZ];
			int readsz = 0;
			// read returns -1 once the server closes the data connection after the last byte.
			while ((readsz = in.read(b)) > 0) {
				os.write(b, 0, readsz);
			}

			dsock.close();

			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);

		} finally {
			// In active mode the listener is closed after every download, even a failed one, so
			// the next transfer opens a new port and sends a new PORT.
			if (!passive) {
				stop_data_server();
			}
		}
	}

	/**
	 * No command is sent until the local file is open; opening truncates an existing file, and the
	 * stream is closed whether or not the transfer succeeds.
	 */
	private void do_receive(FtpRequest req, String file) throws IOException, FtpException {

		/* a file that cannot be opened is left alone; the caller is told */
		FileOutputStream ofos = new FileOutputStream(file);
		try {
			do_receive(req, ofos);
		} finally {
			ofos.close();
		}
	}

	/**
	 * Upload counterpart of do_receive with the same order of steps in each mode. It does not
	 * close the active-mode listener afterwards, so the next active transfer reuses it and its
	 * data_port.
	 */
	private void do_send(FtpRequest req, InputStream is) throws IOException, FtpException {

		Socket dsock;
		if (this.passive) {
			do_passive();
			dsock = new Socket(control_connection.getInetAddress(), server_data_address.port);

			req.send(control_ostream);
			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);
		} else {
			if (data_ssock == null) {
				start_data_server();
			}
			do_port();

			req.send(control_ostream);
			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);

			dsock = data_ssock.accept();
		}
		OutputStream dos = dsock.getOutputStream();
		byte [] bfr = new byte[BUFSZ];
		int readsz = 0;
		while((readsz = is.read(bfr)) > 0){
			dos.write(bfr, 0, readsz);
		}

		// Closing the data socket tells the server the file has ended; the completion reply comes
		// only after that.
		dsock.close();
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	private void do_send(FtpRequest req, String file) throws IOException, FtpException {

		FileInputStream ifis = new FileInputStream(file);
		try {
			do_send(req, ifis);
		} finally {
			ifis.close();
		}
	}

	public void get(String remote, OutputStream local) throws IOException, FtpException {

		FtpRequest req = req_fac.retrieve(remote);
		do_receive(req, local);
	}

	public void get(String remote, String local) throws IOException, FtpException {

		FtpRequest req = req_fac.retrieve(remote);
		do_receive(req, local);
	}

	public String[] ls() throws IOException, FtpException {
		return ls(null);
	}

	/**
	 * Sends NLST and turns each line of the returned data into one array element; an empty listing
	 * gives an empty array.
	 */
	public String[] ls(String pathname) throws IOException, FtpException {

		FtpRequest req = req_fac.name_list(pathname);
		byte [] b = do_receive(req);
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		String line = null;
		Vector lineInfo = new Vector();
		while ((line = Util.read_line_from_InputStream(bais)) != null) {
			lineInfo.addElement(line);
		}
		int size = lineInfo.size();
		String[] ret = new String[size];
		for (int i = 0; i < size; ++i) {
			ret[i] = (String)lineInfo.elementAt(i);
		}
		return ret;
	}

	public void mkdir(String dir) throws IOException, FtpException {

		FtpRequest req = req_fac.make_directory(dir);
		req.send(control_ostream);

		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}
	/**
	 * Only codes of 500 and above count as errors (see isErrorResponse), so a 4xx reply returns
	 * normally and the caller carries on.
	 */
	private void panic_if_error(FtpResponse resp) throws FtpException
	{
		if (resp.isErrorResponse()) {
			throw new FtpException(resp.getCode(), resp.getResponse());
		}
	}

	public void put(String local, String remote) throws IOException, FtpException {

		FtpRequest req = req_fac.store(remote);
		do_send(req, local);
	}

	public void pwd() throws IOException, FtpException {

		FtpRequest req = req_fac.print_working_directory();
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	public void rmdir(String dir) throws IOException, FtpException {

		FtpRequest req = req_fac.remove_directory(dir);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);

	}

	/**
	 * The field changes before the server replies, so it keeps the new value even when TYPE is
	 * refused.
	 */
	public void set_binary(boolean mode) throws IOException, FtpException {
		this.binary = mode;

		if (this.binary) {
			FtpRequest req = req_fac.representation_type("I");
			req.send(control_ostream);
			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);
		} else {
			FtpRequest req = req_fac.representation_type("A");
			req.send(control_ostream);
			FtpResponse resp = resp_fac.get_response(control_istream);
			msghndlr.response_msg(resp.toString());
			panic_if_error(resp);
		}
	}

	/**
	 * Sends no command: switching to passive closes any listener, switching to active opens one if
	 * none exists, and the change applies from the next transfer.
	 */
	public void set_passive(boolean mode) throws IOException, FtpException {

		if (mode) {
			stop_data_server();
		} else {
			if (data_ssock == null) {
				start_data_server();
			}
		}
		this.passive = mode;
	}

	/**
	 * Port 0 lets the system pick a free port. Only the first four address bytes are read, so the
	 * local address is expected to be IPv4.
	 */
	private void start_data_server() throws IOException, FtpException {
	
		data_ssock = new ServerSocket(0);
		data_ssock.setSoTimeout(so_timeout_value);

		int sock_port = data_ssock.getLocalPort();
		byte[] arr = control_connection_address.getAddress();
		StringBuffer buf = new StringBuffer();
		// Masking with 0xff maps a signed byte to 0..255, e.g. byte -64 becomes 192.
		buf.append(0xff & arr[0]);	/* if arr[?]<0, java's byte is signed*/
		buf.append(",");
		buf.append(0xff & arr[1]);
		buf.append(",");
		buf.append(0xff & arr[2]);
		buf.append(",");
		buf.append(0xff & arr[3]);
		buf.append(",");
		// High and low byte of the port, e.g. 50000 gives 195 and 80, since 195*256+80 = 50000.
		buf.append(0xff & (sock_port >> 8));
		buf.append(",");
		buf.append(0xff & sock_port);
		data_port = buf.toString();
	}

	/**
	 * Leaves the socket alone when none is open but always clears data_port.
	 */
	private void stop_data_server() throws IOException, FtpException {

		if (data_ssock != null) {
			data_ssock.close();
		}

		data_ssock = null;
		data_port = null;
	}

	public void unlink(String pathname) throws IOException, FtpException {

		FtpRequest req = req_fac.delete(pathname);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	/**
	 * Decodes with charset_name; an unknown charset throws UnsupportedEncodingException only after
	 * the whole file has been transferred.
	 */
	public String view(String remote, String charset_name) throws IOException, FtpException, UnsupportedEncodingException {

		FtpRequest req = req_fac.retrieve(remote);
		byte [] b = do_receive(req);
		return new String(b, charset_name);
	}

	/**
	 * The RNFR reply is read to keep the control stream in step but is neither shown nor checked;
	 * only the RNTO reply can raise FtpException.
	 */
	public void move(String from, String to) throws IOException, FtpException {

		/* Rename command consists of 2 parts
		 * 1. Rename From
		 * 2. Rename To
		 */
		FtpRequest req = req_fac.rename_from(from);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);

		req = req_fac.rename_to(to);
		req.send(control_ostream);
		resp = resp_fac.get_response(control_istream);
		msghndlr.response_msg(resp.toString());
		panic_if_error(resp);
	}

	/**
	 * Returns the text after the last space of the reply, or the whole reply if it has no space,
	 * since lastIndexOf then gives -1. This reply is not passed to the message handler.
	 */
	public String modtime(String pathname) throws IOException, FtpException {

		FtpRequest req = req_fac.modtime(pathname);
		req.send(control_ostream);
		FtpResponse resp = resp_fac.get_response(control_istream);
		panic_if_error(resp);
		String ret = resp.getResponse();
		int lastpos = ret.lastIndexOf(" ");
		return ret.substring(lastpos+1);
	}
}
