package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.EncodingUtils;
import com.ibm.storage.csm.gui.util.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Wrapper class around Servlet request to read in additional types of data as
 * required. Most notably in here is the parsing of the Parameter Map supplied
 * to the servlet and the reading of any POST data into a string.
 */
public class CSMHttpServletRequestWrapper extends HttpServletRequestWrapper
{
	/** content type for which POST data is not parsed into parameters */
	private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";
	/** maximum size of a post request */
	private static final int MAXIMUM_REQUEST_SIZE_MB = 20;
	/**
	 * 1 << 20 is 1,048,576, so 20 MB gives a limit of 20,971,520 bytes.
	 */
	private static final int MAXIMUM_REQUEST_SIZE = (1 << 20) * MAXIMUM_REQUEST_SIZE_MB;
	/** maximum size of a parameter value */
	private static final int MAXIMUM_PARAMETER_VALUE_SIZE = 1 << 12;
	/** size of the buffer used to read the POST data */
	private static final int BYTE_ARRAY_BUFFER_SIZE = 1024;

	private static final Logger logger = LoggerFactory.getLogger("ServletLogger",
			CSMHttpServletRequestWrapper.class);

	/**
	 * Data that was on a POST request, used in excess of parameters on the query
	 * string. Data is simply dumped into a String as-is at this point.
	 */
	private String postData = "";

	/** the Parameter Map handed to the servlet */
	private Map<String, String[]> parameterMap = new HashMap<String, String[]>();
	/** handle where any other functions/values are sent to the containing class */
	private HttpServletRequest wrappedRequest = null;

	/**
	 * Flag that indicates if the POST data captured is too long and is not
	 * usable
	 */
	private boolean postDataExceededLength = false;
	/** the error message the caller can display */
	private String errorMsg = "IWNG9995E";
	/** any substitution variables associated with the error message */
	private String[] errorMsgInserts = null;
	/** Handle to this customized input stream. */
	private ServletInputStream inputStream = null;

	/**
	 * Default constructor that sets up this wrapper around the supplied Servlet
	 * Request.
	 * 
	 * @param request
	 *            the Servlet request to read from
	 */
	public CSMHttpServletRequestWrapper(HttpServletRequest request) throws HTTPParameterException
	{
		super(request);
		wrappedRequest = request;

		// The query string is parsed before the POST body. A key that appears in both ends up with
		// the POST value, because put replaces the earlier entry.
		readParameterMap(request);
		logger.debug("<init>", "Request.getMethod is " + request.getMethod());
		if (request.getMethod().equalsIgnoreCase("post"))
		{
			readPostData(request);
		}
	}

	/**
	 * Decode the specified URI value using the standard 'form encoding' rules to
	 * produce a 'plain' string
	 * 
	 * @param URI
	 *            the value that was encoded to decode
	 * @return the value in a 'plain' string representation
	 */
	public static final String decodeURI(String URI)
	{
		return EncodingUtils.decodeFormEncodedString(URI);
	}

	/**
	 * Read and save the parameters to the servlet.
	 */
	private void readParameterMap(HttpServletRequest request) throws HTTPParameterException
	{
		fillParameterMap(request.getQueryString());
	}

	/**
	 * Fills the Parameter Map with key/value pairs from a String.
	 */
	private void fillParameterMap(String data) throws HTTPParameterException
	{
		fillParameterMap(data, false);
	}

	/**
	 * Fills the Parameter Map with key/value pairs from a String. A boolean is
	 * used to indicate if this was POST data. TRUE = true, FALSE = false An
	 * exception is thrown if:
	 * <ul>
	 * <li>a value exceeds the maximum value, and
	 * <li>the value did not come from POST data.
	 * </ul>
	 * 
	 * @param data
	 *            a String the container of parameters like &lt;key>=&lt;value>
	 * @param isPostData flag that indicates if the data caught was from POST data
	 */
	private void fillParameterMap(String data, boolean isPostData) throws HTTPParameterException
	{
		try
		{
			/*
			 * split into 'arrays' for each parameter in the form of
			 * 'key1'='value1','key2'='value2','key3', etc.
			 */
			String[] parameters = null;
			if (data != null)
			{
				parameters = data.split("&");
			}
			// split drops trailing empty strings, so data made only of '&' gives length 0. Null
			// data also stops here.
			if (parameters == null || parameters.length == 0)
			{
				/* nothing else to do here! */
				return;
			}
			String[] parmPair;
			for (int i = 0; i < parameters.length; i++)
			{
				// Every '=' splits, so "a=b=c" keeps only "b". "k=" and "k" both give one element,
				// which is stored as an empty value.
				parmPair = parameters[i].split("=");
				// Length 0 only happens for a pair made only of '=' characters.
				if (parmPair.length == 0)
				{
					continue;
				}
				if (parmPair.length == 1)
				{
					/* key without a value */
					parameterMap.put(parmPair[0], new String[]
					{ "" });
				}
				else
				{
					/* only validate /long/ value if it was on the query string */
					if (parmPair[1] != null && parmPair[1].length() > MAXIMUM_PARAMETER_VALUE_SIZE
							&& !isPostData)
					{
						throw new HTTPParameterException(
								"Value was too long for Parameter: "
										+ parmPair[0],
								HTTPParameterException.Error.REQUEST_ENTITY_TOO_LARGE);
					}
					// allow special characters through for password
					if (!parmPair[0].equals("password") && !parmPair[0].equals("j_password")
							&& !ValidationUtils.isValidParameterCharacters(parmPair[0],
									parmPair[1]))
					{
						throw new HTTPParameterException(
								"Value containes invalid characters for Parameter: "
										+ parmPair[0], HTTPParameterException.Error.BAD_REQUEST);
					}
					// Only one value is ever kept per key, and a later pair with the same key
					// replaces an earlier one.
					parameterMap.put(decodeURI(parmPair[0]), new String[]
					{ decodeURI(parmPair[1]) });
				}
			}
		}
		catch (HTTPParameterException ptle)
		{
			// Rethrown so the catch-all below does not swallow rejections. Any other exception is
			// only logged, and pairs already added stay in the map.
			throw ptle;
		}
		catch (Exception e)
		{
			logger.error("fillParameterMap", "Error occurred while parsing data: " + data, e);
		}
	}

	/** Sets up the post data as unusable because the body is longer than the maximum. */
	private void setExceededLength(String logText)
	{
		logger.error("readPostData", logText + MAXIMUM_REQUEST_SIZE);
		postDataExceededLength = true;
		postData = "-error";
		errorMsg = "IWNG6022E";
		errorMsgInserts = new String[]
		{ Integer.toString(MAXIMUM_REQUEST_SIZE_MB) };
	}

	/**
	 * Read the data from the supplied Servlet Request and transform it to a
	 * string. At this point, the string is just copied "as-is", even if the
	 * data is form encoded url encoded.
	 */
	private void readPostData(HttpServletRequest request) throws HTTPParameterException
	{
		StringBuffer postDataSB = new StringBuffer();
		int bytesRead = 0;

		/* limit the number of bytes that can be handled */
		int contentLength = request.getContentLength();
		logger.debug("readPostData", "Specified content length is: " + contentLength);
		// A 21 MB body (22,020,096 bytes) stops here. The body is never read, and "-error" is left
		// as postData without being parsed.
		if (contentLength > MAXIMUM_REQUEST_SIZE)
		{
			/* exit now and set up the post data as unusable */
			setExceededLength("Specified content length exceeds maximum: ");
			return;
		}
		/* check if this is MIME encoded - we handle things slightly differently */
		String contentType = request.getContentType();

		try
		{
			byte[] buffer = new byte[BYTE_ARRAY_BUFFER_SIZE];
			ByteArrayOutputStream postBytes = new ByteArrayOutputStream();
			// The loop is bounded by the declared length, not by end of stream. A length of -1
			// (unknown) reads until end of stream or past the maximum size. A read of 0 bytes
			// simply tries again.
			while (contentLength < 0 ? bytesRead <= MAXIMUM_REQUEST_SIZE : bytesRead < contentLength)
			{
				// This reads from the container's stream on the original request, not from the
				// getInputStream override below, which only replays what is collected here.
				int readIn = request.getInputStream().read(buffer);
				if (readIn > 0)
				{
					// The bytes are collected and decoded once, with the platform default charset.
					postBytes.write(buffer, 0, readIn);
					/* append to String, move on */
					bytesRead += readIn;
				}
				else
				{
					if (readIn < 0)
					{
						/* stop at the end of the stream */
						break;
					}
				}
			}
			postDataSB.append(new String(postBytes.toByteArray()));
		}
		catch (Exception e)
		{
			// After this, postData becomes "-error". It is still parsed below, as a key "-error"
			// with an empty value. postDataExceededLength stays false in this case.
			logger.error("readPostData", "error while reading POST data: " + e);
			/* something bad happened reading the data, set up the string */
			postDataSB = new StringBuffer("-error");
		}

		if (contentLength < 0 && bytesRead > MAXIMUM_REQUEST_SIZE)
		{
			setExceededLength("Content length exceeds maximum: ");
			return;
		}

		/* start off with the raw String */
		logger.debug("readPostData",
				"Read " + bytesRead + " bytes out of " + request.getContentLength());
		postData = postDataSB.toString();

		/* try to parse it */
		if (postData.length() > 0 && !(contentType != null && contentType.regionMatches(true, 0,
				MULTIPART_CONTENT_TYPE, 0, MULTIPART_CONTENT_TYPE.length())))
		{
			// POST values skip the 4096-character limit but still go through the character check.
			// An HTTPParameterException raised here escapes the constructor.
			fillParameterMap(postData, true);
		}
	}

	/**
	 * Returns the String representation of the POST data.
	 * 
	 * @return the POST data as it was received if there was any
	 */
	public String getPostData()
	{
		return postData;
	}

	/* ------- OVERRIDDEN METHODS here ----------- */
	public Map<String, String[]> getParameterMap()
	{
		// This returns the live internal map, so changes a caller makes are seen by getParameter.
		return parameterMap;
	}

	/**
	 * For purposes of the CSM GUI code, we always use only one array of values.
	 */
	public String getParameter(String paramName)
	{
		String[] paramValues = parameterMap.get(paramName);
		if (paramValues != null && paramValues.length > 0)
		{
			return paramValues[0];
		}
		return null;
	}

	/**
	 * These delegate straight to the request given to the constructor.
	 */
	public String getAuthType()
	{
		return wrappedRequest.getAuthType();
	}

	public String getContextPath()
	{
		return wrappedRequest.getContextPath();
	}

	public Cookie[] getCookies()
	{
		return wrappedRequest.getCookies();
	}

	public long getDateHeader(String headerName)
	{
		return wrappedRequest.getDateHeader(headerName);
	}

	@Override
	public String getHeader(String headerName)
	{
		return wrappedRequest.getHeader(headerName);
	}

	public Enumeration<String> getHeaderNames()
	{
		return wrappedRequest.getHeaderNames();
	}

	public Enumeration<String> getHeaders(String headerName)
	{
		return wrappedRequest.getHeaders(headerName);
	}

	public int getIntHeader(String headerName)
	{
		return wrappedRequest.getIntHeader(headerName);
	}

	public String getMethod()
	{
		return wrappedRequest.getMethod();
	}

	public String getPathInfo()
	{
		return wrappedRequest.getPathInfo();
	}

	public String getPathTranslated()
	{
		return wrappedRequest.getPathTranslated();
	}

	public String getQueryString()
	{
		return wrappedRequest.getQueryString();
	}

	public String getRemoteUser()
	{
		return wrappedRequest.getRemoteUser();
	}

	public String getRequestedSessionId()
	{
		return wrappedRequest.getRequestedSessionId();
	}

	public String getRequestURI()
	{
		return wrappedRequest.getRequestURI();
	}

	public StringBuffer getRequestURL()
	{
		return wrappedRequest.getRequestURL();
	}

	public String getServletPath()
	{
		return wrappedRequest.getServletPath();
	}

	public HttpSession getSession()
	{
		return wrappedRequest.getSession();
	}

	public HttpSession getSession(boolean create)
	{
		return wrappedRequest.getSession(create);
	}

	public Principal getUserPrincipal()
	{
		return wrappedRequest.getUserPrincipal();
	}

	public boolean isRequestedSessionIdFromCookie()
	{
		return wrappedRequest.isRequestedSessionIdFromCookie();
	}

	@Deprecated
	public boolean isRequestedSessionIdFromUrl()
	{
		return wrappedRequest.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdFromURL()
	{
		return wrappedRequest.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdValid()
	{
		return wrappedRequest.isRequestedSessionIdValid();
	}

	public boolean isUserInRole(String role)
	{
		return wrappedRequest.isUserInRole(role);
	}

	/**
	 * Flags that the POST data too long to be used.
	 * 
	 * @return TRUE = POST data was too long, FALSE = POST data was acceptable
	 *         size
	 */
	public boolean isPostDataExceededLength()
	{
		return postDataExceededLength;
	}

	/**
	 * Returns the error message that may be associated with the 'postDataTooLong'
	 * exception.
	 * 
	 * @return the error message or message ID
	 */
	public String getErrorMessage()
	{
		return errorMsg;
	}

	/**
	 * Returns the substitution variables/inserts that may be associated with the
	 * error message/ID that was returned.
	 * 
	 * @return an array of strings of substitution variables
	 */
	public String[] getErrorMessageInserts()
	{
		return errorMsgInserts;
	}

	/**
	 * Returns the input stream preprocessed by this wrapper around the servlet
	 * request. Overrides parent to handle the special case where the caller in
	 * invoking getInputStream directly, without first checking for valid POST
	 * data.
	 */
	public ServletInputStream getInputStream()
	{

		// The stream is built once and replays postData, because the container's stream was
		// already consumed in the constructor. For a request that is not a POST, postData is ""
		// and read returns -1 at once.
		if (inputStream == null)
		{
			/* return an anonymous class of the ServletInputStream that just */
			/* returns the post data byte by byte */
			this.inputStream = new ServletInputStream()
			{
				int position = 0;
				// postData is captured when the stream is first created, using the default
				// charset.
				byte[] bytes = postData.getBytes();

				public int read() throws IOException
				{
					if (position >= bytes.length)
					{
						return -1;
					}
					byte b = bytes[position];
					position++;
					return b & 0xff;
				}

				public boolean isFinished()
				{
					return position >= bytes.length;
				}

				public boolean isReady()
				{
					return true;
				}

				public void setReadListener(javax.servlet.ReadListener readListener)
				{
				}
			};
		}

		return this.inputStream;
	}
}
