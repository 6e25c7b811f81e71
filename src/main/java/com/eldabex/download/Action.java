package com.eldabex.download;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action operation of servlet service.
 *
 */
public interface Action {

	/**
	 * @param request
	 * @param response
	 * @return forward
	 * @throws Exception
	 */
	public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception;
	
}
