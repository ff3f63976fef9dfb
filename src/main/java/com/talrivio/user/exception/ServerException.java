/*
 * Carries the reply's code and message separately. The message-only constructor sets code 0, which
 * falls under VoucherActivity's below-2000 toast check.
 */
package com.talrivio.user.exception;

/**
 * An error answered by the server: the reply's code and msg.
 */
public class ServerException extends Exception {

	private int mCode;

	private String mMsg;

	public ServerException(String msg) {
		this(0, msg);
	}

	public ServerException(int code, String msg) {
		super(msg);
		mCode = code;
		mMsg = msg;
	}

	public int getCode() {
		return mCode;
	}

	public String getMsg() {
		return mMsg;
	}
}
