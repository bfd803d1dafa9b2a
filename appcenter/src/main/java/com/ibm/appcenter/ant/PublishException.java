/*
 * Unchecked exception for failed publish steps, carrying the message plus an integer detail code
 * that names the failing step, one of the constants below.
 */
package com.ibm.appcenter.ant;

public class PublishException extends RuntimeException {

	public static final int OVERWRITE = 1;
	public static final int TRANSFERT = 2;
	public static final int UPLOAD = 3;
	public static final int REQUEST = 4;
	public static final int GET_INFO = 5;

	/**
	 * Stays 0 when a constructor without a code is used, as for a missing file.
	 */
	private int detail = 0;
	
	public PublishException(String message) {
		super(message);
	}
	
	public PublishException(String message, int detail) {
		super(message);
		this.detail = detail;
	}
	
	public PublishException(String message, Exception e, int detail) {
		super(message, e);
		this.detail = detail;
	}

	public PublishException(String message, Exception e) {
		super(message, e);
	}

	public String getPublishError() {
		return getMessage();
	}
	
	public void setDetail(int detail) {
		this.detail = detail;
	}
	
	public int getDetail() {
		return detail;
	}
}
