package com.jalvetix.jalvetix.utils;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * make it possible to send an entity with a HTTPGet
 */
public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
	/**
	 * Reports GET so the request is sent as GET while still able to carry a body.
	 */
	public String getMethod() {
		return "GET";
	}
}
