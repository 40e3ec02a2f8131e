package com.jalvetix.jalvetix.util.model;

import java.io.Serializable;

/**
 * An error of the API: its code (the server's error code, an HTTP status or "json_error"), the
 * message shown to the user (translate "2") and the other language's message (translate "3").
 */
public class ErrorModel implements Serializable {

	private String code;
	private String message;
	private String itmessage;

	public ErrorModel(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setItmessage(String itmessage) {
		this.itmessage = itmessage;
	}
}
