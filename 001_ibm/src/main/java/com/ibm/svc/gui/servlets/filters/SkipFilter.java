/*
 * Stamps every request that passes through the filter with one fixed request attribute, whose name
 * and value come from the filter's init parameters, then always hands the same request and
 * response on down the chain. init must run before doFilter, because doFilter reads the two fields
 * that init fills.
 */
package com.ibm.svc.gui.servlets.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter implementation class SkipFilter
 */
public class SkipFilter implements Filter 
{
	/**
	 * Names of the init parameters read in init; the values found under them become the
	 * attribute's name and value.
	 */
	public static final String SET_ATTRIBUTE_NAME_PARAMETER = "setAttributeName"; //$NON-NLS-1$
	public static final String SET_ATTRIBUTE_VALUE_PARAMETER = "setAttributeValue"; //$NON-NLS-1$
	
	private String attributeName;
	private String attributeValue;

	/**
	 * @see Filter#destroy()
	 */
	@Override
	public void destroy() 
	{
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		// The same name and value pair is set on every request, so later filters and servlets can
		// read it with getAttribute.
		request.setAttribute(this.attributeName, this.attributeValue);
		
		chain.doFilter(request, response);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	@Override
	public void init(FilterConfig config) throws ServletException 
	{
		this.attributeName = config.getInitParameter(SET_ATTRIBUTE_NAME_PARAMETER);
		this.attributeValue = config.getInitParameter(SET_ATTRIBUTE_VALUE_PARAMETER);
	}
}
