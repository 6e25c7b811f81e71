package com.eldabex.download;

import javax.servlet.http.HttpServletResponse;

/**
 * A request that cannot be served; RequestHandler answers it with its status code, 400 unless
 * another is given.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 400 by default. Only the (int, String) constructor changes it, so an exception wrapping a
	 * cause is always answered with 400.
	 */
	protected int statusCode = HttpServletResponse.SC_BAD_REQUEST;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
