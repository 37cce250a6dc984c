/*
 * A servlet filter that adds browser security headers to HTTP responses before passing the request
 * down the chain, and logs its lifecycle and each call.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class XFSFilter implements Filter {
	private Logger logs = LoggerFactory.getLogger("ServletLogger", XFSFilter.class); 

	@Override
	public void init(FilterConfig config) throws ServletException {
		logs.info("XFSFilter.init()", "entry");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		final String METHOD = "XFSFilter.doFilter";
		logs.entry(METHOD);
		// Add the security response headers
		if (response instanceof HttpServletResponse) {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			//allow iframes for the same domain only
			httpResponse.addHeader("X-Frame-Options", "SAMEORIGIN"); 
			httpResponse.addHeader("X-XSS-Protection","1; mode=block");
			httpResponse.addHeader("X-Content-Type-Options", "nosniff"); 
			// Strict-Transport-Security is sent only on secure requests, since browsers ignore it
			// over plain HTTP.
			if (request.isSecure()) {
				httpResponse.addHeader("Strict-Transport-Security","max-age=31536000; includeSubDomains"); 
			}
			httpResponse.addHeader("Content-Security-Policy", "default-src 'self' 'unsafe-inline' 'unsafe-eval'");
		}
		// The headers are added before the chain runs, while the response is not yet committed;
		// headers added after the body is written may have no effect.
		chain.doFilter(request, response);
		logs.exit(METHOD);
	}

	@Override
	public void destroy() {
		logs.info("destroy()", "exit");
	}
}
