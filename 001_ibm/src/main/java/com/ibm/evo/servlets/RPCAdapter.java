package com.ibm.evo.servlets;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.rpc.RPCException;
import com.ibm.evo.rpc.RPCRequest;
import com.ibm.evo.rpc.RPCResponse;
import com.ibm.evo.util.ServletUtils;
import com.ibm.evo.util.log.EvoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Parent class for all servlets that service RPCs to do their work
 */
public abstract class RPCAdapter extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public RPCAdapter() {
    }

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

	}

    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("utf-8");
		response.setContentType("application/json; charset=UTF-8");
		RPCResponse rpcResponse = null;
		
		BufferedReader reader = request.getReader();
		
		StringBuffer sb = new StringBuffer();
		String line = null;
		
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		String jsonObject = sb.toString();
		
		try {
			if (!isAuthenticated(request, response)) {
				return;
			}
			RPCRequest rpcRequest = generateRequestFromJSON(jsonObject);
			
			if (rpcRequest == null) {
				EvoLogger.getLogger().logDebug("RPCRequest was not able to be parsed, problem with incoming JSON");
				rpcResponse = new RPCResponse();
				rpcResponse.addMessage("ERROR: The JSON provided is incorrect or is not parsable.");
			}
			else {
				rpcResponse = executeRPC(rpcRequest);
			}
		}
		catch (RPCException e) {
			EvoLogger.getLogger().logException(e);
			rpcResponse = new RPCResponse();
			rpcResponse.addMessage("ERROR: The JSON provided is incorrect or is not parsable.");
			rpcResponse.addMessage(e.toString());
		}
		
		if (rpcResponse != null) {
			flushResponse(request, response, rpcResponse.toJSON(rpcResponse.getAnnotationExclude()));
		}
	}
	
    /**
	 * Sends the JSON result back to the client using a writer.  Compresses
	 * the response using GZIP encoding if the client requests it.
	 *
	 * @param request The request object
	 * @param response The response object
	 * @param result The JSON string that will be sent back to the client
	 * @throws IOException because of problems writing to the output stream
	 */
	protected void flushResponse(HttpServletRequest request,
			HttpServletResponse response, String result) throws IOException {
		PrintWriter out = ServletUtils.getGZIPPrintWriter(request, response);
		out.println(result);
		out.flush();
		out.close();
	}
	
    /**
	 * Checks to see if a request is authenticated.
	 */
    protected abstract boolean isAuthenticated(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

	/**
	 * To be implemented by a sub-class.  Ensures that any cookies that are needed,
	 * are set or overwritten.
	 *
	 * @param request The request object
	 * @param response The response object
	 * @throws ServletException if there is a problem setting cookies
	 * @throws IOException if there is a problem setting cookies
	 */
    protected abstract void setCookies(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

	
    /**
	 * Invokes the RPCRequest and wraps its result in an RPCResponse.
	 */
	private RPCResponse executeRPC(RPCRequest rpcRequest) {
		RPCResponse rpcResponse = new RPCResponse();
		Object result = null;
		
		try {
			result = rpcRequest.invoke();
		} catch (RPCException e) {
			EvoLogger.getLogger().logException(e);
			rpcResponse.addMessage("Error invoking the RPC method: " + rpcRequest.getMethodClazz() + "." + rpcRequest.getMethodName());
			rpcResponse.addMessage(e);
		}
		
		if (result instanceof RPCResponse) {
			rpcResponse = (RPCResponse) result;
		}
		else {
			if (rpcResponse.hasMessages()) {
				/* Print all the messages as debug messages */
				for (Object message : rpcResponse.getMessages()) {
					EvoLogger.getLogger().logDebug(message.toString());
				}
			}
			
			rpcResponse.setResult(result);
			
			try {
				Method method = rpcRequest.getMethod();
				
				if (method.isAnnotationPresent(JSONSerializable.class)) {
					rpcResponse.setAnnotationExclude(
							method.getAnnotation(JSONSerializable.class).ignore());
				}
			} catch (Exception e) {
				EvoLogger.getLogger().logException(e);
			}
		}
		
		return rpcResponse;
	}

	/**
	 * Generates the RPCRequest from the incoming JSON string.
	 * 
	 * @param jsonObject The object to generate the request from
	 * @return RPCRequest
	 * @throws RPCException
	 */
	protected RPCRequest generateRequestFromJSON(String jsonObject) throws RPCException {
		return RPCRequest.parse(jsonObject);
	}
}
