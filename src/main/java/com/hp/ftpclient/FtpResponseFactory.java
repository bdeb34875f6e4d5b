/*
 * Reads FTP replies from the control stream and wraps them in response objects. get_response reads
 * one line, and if it starts with three digits and a hyphen it keeps reading until a line with the
 * same code and no hyphen, joining lines with a newline and a space. The response object takes its
 * numeric code from the first three characters, treats 500 and above as an error, and parses the
 * host-port numbers of a PASV reply.
 */
package com.hp.ftpclient;

import java.io.InputStream;
import java.util.StringTokenizer;

class FtpResponseFactory {

	FtpResponseFactory() {
	}

	private static boolean is_decimal_number(char c)
	{
		return '0' <= c && c <= '9';
	}

	/**
	 * True for a first line like 220-Welcome, false for 220 Ready or any line shorter than four
	 * characters.
	 */
	private static boolean supposed_to_be_multi_line(String line)
	{
	    if (line == null) return false;
		if (line.length() < 4) return false;

		if (is_decimal_number(line.charAt(0))
		   && is_decimal_number(line.charAt(1))
		   && is_decimal_number(line.charAt(2))
		   && line.charAt(3) == '-') {
			return true;
		} else {
			return false;
		}
	}

	FtpResponse get_response(InputStream is) {

		String line = Util.read_line_from_InputStream(is);

		if (supposed_to_be_multi_line(line))
		{
			StringBuffer sb = new StringBuffer(line);
			String match = line.substring(0,3);
			while (true) {
				String tmp = Util.read_line_from_InputStream(is);
				if (tmp == null) {
					sb.append("\n ").append(tmp);
					break;
				}
				// Ends on a line with the same three leading characters and no hyphen in fourth
				// place, e.g. 230-a, 230-b, 230 ok become one reply; lines with other codes are
				// kept as text.
				if (tmp.length() >= 4 && match.equals(tmp.substring(0,3))
				    && tmp.charAt(3) != '-') {
				    /* final line: same code followed by a space */
					sb.append("\n ").append(tmp);
					break;
				} else {
				    /*
				         Line starting with
				         "xxx-invalid match"
				         "xxx invalid match"
				     */
					sb.append("\n ").append(tmp);
				}
			}
			return new AbstractFtpResponse(sb.toString());
		} else {
			return new AbstractFtpResponse(line);
		}
	}

	private static class AbstractFtpResponse implements FtpResponse
	{
		String response_line;

		AbstractFtpResponse(String line)
		{
			this.response_line = line;
		}

		/**
		 * The brackets show the reply's bounds when FtpClient passes it to the message handler.
		 */
		public String toString()
		{
		    return new StringBuffer()
		    	.append("[")
		    	.append(response_line)
		    	.append("]")
		    	.toString();
		}



		/**
		 * Parses the six numbers inside the first parentheses, e.g. (h1,h2,h3,h4,195,80) gives
		 * port 50000. It returns null when the parentheses are missing, the field count is not
		 * six, or a field is not a number.
		 */
		public InetAddressAndPortnum find_address()
		{
			int pos_a = response_line.indexOf('(') ;
			if (pos_a < 0) {
				return null;
			}
			int pos_b = response_line.indexOf(')',pos_a);
			if (pos_b < 0) {
				return null;
			}
			String adr =
			    response_line.substring(pos_a+1, pos_b);
			StringTokenizer st = new StringTokenizer(adr, ",");
			if (st.countTokens() != 6) {
				return null;
			}

			String[] adrs = new String[4];
			String[] ports = new String[2];
			for (int i = 0; i < 4; ++i) {
				adrs[i] = st.nextToken();
			}
			for (int i = 0; i < 2; ++i) {
				ports[i] = st.nextToken();
			}
			try {
				byte[] abyte = new byte[4];
				abyte[0] = (byte)Integer.parseInt(adrs[0]);
				abyte[1] = (byte)Integer.parseInt(adrs[1]);
				abyte[2] = (byte)Integer.parseInt(adrs[2]);
				abyte[3] = (byte)Integer.parseInt(adrs[3]);
				int port = ((Integer.parseInt(ports[0]) & 0xff) << 8)
				          | (Integer.parseInt(ports[1]) & 0xff);
				return new InetAddressAndPortnum(abyte, port);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		public boolean isErrorResponse()
		{
			return this.getCode() >= 500;
		}

		public String getResponse() {
			return response_line;
		}

		/**
		 * Gives -1 for a null or empty reply. Otherwise it parses the first three characters, or
		 * the whole text when shorter, so a non-numeric start throws NumberFormatException.
		 */
		public int getCode()
		{
		    int retcode;
		    
		    if ( response_line == null || response_line.equals(""))
		    	retcode = -1;
		    else
		    	if (response_line.length() >= 3)
		    	    retcode = Integer.parseInt(response_line.substring(0,3));
		    	else
		    		retcode = Integer.parseInt(response_line);
		    
		    return retcode;
		}
	}
}
