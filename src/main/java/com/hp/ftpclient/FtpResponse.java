package com.hp.ftpclient;

interface FtpResponse {

	InetAddressAndPortnum find_address();

	boolean isErrorResponse();

	String getResponse();

	int getCode();

	/* address and port of a PASV reply: (h1,h2,h3,h4,p1,p2) */
	class InetAddressAndPortnum {
		/**
		 * The four host bytes h1 to h4, in order.
		 */
		byte[] address;
		/**
		 * Taken as p1 * 256 + p2, so a reply ending 4,1 gives port 1025.
		 */
		int port;

		InetAddressAndPortnum(byte[] address, int port) {
			this.address = address;
			this.port = port;
		}
	}
}
