package com.hp.ftpclient;

/* A reply of the server with code 500 or above; the message is the reply line */
public class FtpException extends Exception {

	/**
	 * The reply code alone; the message still starts with it, as in 530 or 550.
	 */
	private int code;

	public FtpException(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
