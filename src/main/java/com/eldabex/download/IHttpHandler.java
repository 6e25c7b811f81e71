/*
 * Single entry point that handles one servlet request and writes its response; it may throw any
 * exception.
 */
package com.eldabex.download;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IHttpHandler {

	void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception ;

}
