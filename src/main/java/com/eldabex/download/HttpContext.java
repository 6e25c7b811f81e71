/*
 * Exposes the servlet request and response of the current exchange.
 */
package com.eldabex.download;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpContext {
	
	HttpServletRequest getServletRequest();
	HttpServletResponse getServletResponse();
}
