/*
 * Adds cache headers to HTTP responses and then passes the request down the filter chain, unless
 * the web application's "debug" context parameter is "1". init sets a static flag once from the
 * servlet context, and doFilter reads it on every request, so all instances of this filter share
 * that one setting.
 */
package com.ibm.evo.servlets.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheResourceFilter implements Filter {

	private static final String USER_AGENT_WEBKITFAMILY = "webkit";
	private static final String HEADER_USER_AGENT_KEY = "user-agent";
	private static final String HEADER_PRAGMA_KEY = "Pragma";
	private static final String HEADER_CACHE_CONTROL_KEY = "cache-Control";

	private static boolean bypassCache = false;

	public CacheResourceFilter() {
	}

	public void init(FilterConfig config) throws ServletException {
		// Only the exact string "1" turns bypassing on; a missing parameter or any other value
		// leaves the headers in place.
		bypassCache = "1".equals(config.getServletContext().getInitParameter("debug"));
	}

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws java.io.IOException, ServletException {

		if (req instanceof HttpServletRequest) {
			if ((resp instanceof HttpServletResponse) && !bypassCache) {

				HttpServletResponse httpresp = (HttpServletResponse) resp;

				// Clear Pragma and force the browser to revalidate cached resources
				httpresp.setHeader(HEADER_PRAGMA_KEY, "");
				httpresp.setHeader(HEADER_CACHE_CONTROL_KEY, "max-age=0,must-revalidate,public");
			}

			// Runs for every HTTP request, whether or not the headers were set above.
			chain.doFilter(req, resp);
		}
	}

	public void destroy() {

	}

}
