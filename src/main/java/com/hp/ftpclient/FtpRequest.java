/*
 * Sends one request to the server by writing it to the output stream.
 */
package com.hp.ftpclient;

import java.io.IOException;
import java.io.OutputStream;

interface FtpRequest {

	void send(OutputStream os) throws IOException;
}
