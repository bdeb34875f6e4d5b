/*
 * Builds FTP command objects. Each factory method pairs a command word with an optional argument,
 * and the nested request class writes them to the control stream as one line ending in CR LF.
 * FtpClient calls a factory method and then send, so the wire format is produced only in send. For
 * example, retrieve("a.txt") sends RETR a.txt and list(null) sends just LIST.
 */
package com.hp.ftpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class FtpRequestFactory {

	FtpRequest user_name(String user) {
		return new AbstractFtpRequest("USER", user);
	}

	FtpRequest password(String pass) {
		return new AbstractFtpRequest("PASS", pass);
	}

	FtpRequest account(String acct) {
		return new AbstractFtpRequest("ACCT", acct);
	}

	FtpRequest change_working_directory(String dir) {
		return new AbstractFtpRequest("CWD", dir);
	}

	FtpRequest change_to_parent_directory() {
		return new AbstractFtpRequest("CDUP");
	}

	/* SMNT: Structure Mount */
	FtpRequest structure_mount(String pathname) {
		return new AbstractFtpRequest("SMNT", pathname);
	}

	/* REIN: Reinitialize  */
	FtpRequest reinitialize() {
		return new AbstractFtpRequest("REIN");
	}

	FtpRequest logout() {
		return new AbstractFtpRequest("QUIT");
	}

	/* PORT: arg=[host-port] */
	FtpRequest data_port(String hport) {
		return new AbstractFtpRequest("PORT", hport);
	}

	FtpRequest passive() {
		return new AbstractFtpRequest("PASV");
	}

	FtpRequest representation_type(String code) {
		return new AbstractFtpRequest("TYPE", code);
	}

	/* STRU: File Structure  */
	FtpRequest file_structure(String code) {
		return new AbstractFtpRequest("STRU", code);
	}

	/* MODE: arg=Transfer Mode */
	FtpRequest transfer_mode(String code) {
		return new AbstractFtpRequest("MODE", code);
	}

	FtpRequest retrieve(String filename) {
		return new AbstractFtpRequest("RETR", filename);
	}

	FtpRequest store(String filename) {
		return new AbstractFtpRequest("STOR", filename);
	}

	/* STOU: Store Unique */
	FtpRequest store_unique(String filename) {
		return new AbstractFtpRequest("STOU", filename);
	}

	/* APPE: Append with Create */
	FtpRequest append_with_create(String filename) {
		return new AbstractFtpRequest("APPE", filename);
	}

	FtpRequest allocate(String num) {
		return new AbstractFtpRequest("ALLO", num);
	}

	FtpRequest restart(String marker) {
		return new AbstractFtpRequest("REST", marker);
	}

	/* RNFR: Rename From arg=Pathname */
	FtpRequest rename_from(String pathname) {
		return new AbstractFtpRequest("RNFR", pathname);
	}

	/* RNTO: Rename To */
	FtpRequest rename_to(String pathname) {
		return new AbstractFtpRequest("RNTO", pathname);
	}

	FtpRequest abort() {
		return new AbstractFtpRequest("ABOR");
	}

	FtpRequest delete(String pathname) {
		return new AbstractFtpRequest("DELE", pathname);
	}

	/* RMD: Remove Directory */
	FtpRequest remove_directory(String pathname) {
		return new AbstractFtpRequest("RMD", pathname);
	}

	/* MKD: Make directory */
	FtpRequest make_directory(String pathname) {
		return new AbstractFtpRequest("MKD", pathname);
	}

	/* PWD: Print Working Directory  */
	FtpRequest print_working_directory() {
		return new AbstractFtpRequest("PWD");
	}

	/* LIST: arg = Pathname   */
	FtpRequest list(String pathname) {
		return new AbstractFtpRequest("LIST", pathname);
	}

	/* NLST: Name List */
	FtpRequest name_list(String pathname) {
		return new AbstractFtpRequest("NLST", pathname);
	}

	/* SITE: Site Parameters */
	FtpRequest site_parameters(String str) {
		return new AbstractFtpRequest("SITE", str);
	}

	/* SYST: System  */
	FtpRequest system() {
		return new AbstractFtpRequest("SYST");
	}

	FtpRequest status(String pathname) {
		return new AbstractFtpRequest("STAT", pathname);
	}

	FtpRequest help(String str) {
		return new AbstractFtpRequest("HELP", str);
	}

	FtpRequest noop() {
		return new AbstractFtpRequest("NOOP");
	}

	FtpRequest modtime(String pathname) {
		return new AbstractFtpRequest("MDTM", pathname);
	}

	/**
	 * Holds a command word and its arguments; argv is null when there are none.
	 */
	private static class AbstractFtpRequest implements FtpRequest
	{
		private String cmd;
		private String[] argv;

		AbstractFtpRequest(String cmd)
		{
			this.cmd = cmd;
			argv = null;
		}

		/**
		 * A null argument is left out instead of being sent, which is how list(null) and
		 * name_list(null) send their command with no argument.
		 */
		AbstractFtpRequest(String cmd, String arg)
		{
			this.cmd = cmd;
			if (arg != null) {
				this.argv = new String[1];
				this.argv[0] = arg;
			} else {
				this.argv = null;
			}
		}

		/**
		 * Elements are sent in order, each after one space; the array reference is kept as given.
		 */
		AbstractFtpRequest(String cmd, String[] argv)
		{
			this.cmd = cmd;
			this.argv = argv;
		}

		/**
		 * The whole line is built before anything is written, so an argument with CR or LF throws
		 * IOException and writes nothing. Without that check such an argument would end the line
		 * early and the server would read the rest as another command.
		 */
		public void send(OutputStream os) throws IOException
		{
			StringBuffer buf = new StringBuffer();
			buf.append(this.cmd);
			if (this.argv != null) {
				for (int i = 0; i < this.argv.length; ++i) {
					String arg = argv[i];
					if (arg != null && (arg.indexOf('\r') >= 0 || arg.indexOf('\n') >= 0)) {
						throw new IOException("line break in argument of " + this.cmd);
					}
					buf.append(" ");
					buf.append(arg);
				}
			}
			buf.append("\r\n");
			try {
				// US-ASCII turns characters outside ASCII into the charset's replacement byte; the
				// platform-encoding fallback runs only if US-ASCII is unsupported.
				os.write((buf.toString()).getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				os.write((buf.toString()).getBytes());
			}
			// Flushed so the server has the command before the caller blocks reading the reply.
			os.flush();
		}
	}
}
