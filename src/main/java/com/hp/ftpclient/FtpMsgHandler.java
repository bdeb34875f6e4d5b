package com.hp.ftpclient;

/* Receives every reply of the server; implemented by the caller of FtpClient */
public interface FtpMsgHandler {

	/**
	 * The tests see each reply wrapped in brackets, as in [220 ...].
	 */
	void response_msg(String msg);
}
