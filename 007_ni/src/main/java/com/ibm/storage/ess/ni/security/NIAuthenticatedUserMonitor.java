/*
 * Runs a background thread that answers one-line queries from local connections: does a given user
 * name and token belong to a currently connected client? For each connection the thread reads one
 * line and checks its shape step by step. It then splits out the user name and token, compares
 * them with the clients reported by NICommunicationServer, writes back one line and closes the
 * socket. The running flag and server socket are shared between the thread and shutdown, which is
 * why both are volatile.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>This class provides a way for RAS to test whether a user is connected.</p>
 * 
 * <p>The class listens for requests on the local port 13901.</p>
 * 
 * <p>The expected format is as follows: user:${userName}&&tokn:${token}</p>
 * 
 * <p>The response is -> 1 if it matches a connected user
 * 						 0 if it doesn't match a connected user
 *						 an error message if the input format is invalid
 * </p>
 */
public class NIAuthenticatedUserMonitor {
	
	private final static Logger logger = NILoggerFactory.getLogger(NIAuthenticatedUserMonitor.class);
	/**
	 * Created during static initialization, so the listener thread starts when the class first
	 * initializes. After shutdown nothing in this class starts it again.
	 */
	private static NIAuthenticatedUserMonitor ual = new NIAuthenticatedUserMonitor();
	
	private NIUserAuthenticatedListenerThread listener;
	
	public static NIAuthenticatedUserMonitor getInstance(){
		return ual;
	}
	
	private NIAuthenticatedUserMonitor(){
		listener = new NIUserAuthenticatedListenerThread();
		listener.start();
	}
	
	/**
	 * Clears the running flag, which is checked before each accept, interrupts the listener
	 * thread and closes the server socket so a waiting accept returns.
	 */
	public void shutdown(){
		listener.shutDown();
	}
	
	private class NIUserAuthenticatedListenerThread extends Thread{
		private volatile ServerSocket serverSocket;
		private static final int CALL_PORT = 13901;
		private volatile boolean running;
		
		public NIUserAuthenticatedListenerThread(){
			running = true;
		}
		
		@Override
		public void run(){
			try {
				// Backlog 0 leaves the queue length to the platform default. getByName(null) gives
				// the loopback address, so only connections from the same host reach the listener.
				serverSocket = new ServerSocket(CALL_PORT, 0, InetAddress.getByName(null));
				logger.debug_general("Ready to listen on " + CALL_PORT + ".");
				
				Socket socket = null;
				// The flag is checked only between connections. Closing the server socket makes a
				// blocked accept fail, the catch below continues, and this check then ends the
				// loop.
				while (running){
					BufferedReader input = null;
					PrintWriter output = null;
					
					try{
						socket = serverSocket.accept();
						logger.debug_general("RAS requested to check whether user is connected.");
						input = new BufferedReader (new InputStreamReader (socket.getInputStream()));
						output = new PrintWriter (socket.getOutputStream(), true);
					}
					catch (IOException e){
						logger.throwable (e);
						if (socket != null) {
							socket.close();
						}
						continue;
					}
					
					if (input != null && output != null){
						try {
							String receivedInput = input.readLine();
							// the input carries the connection token, so it is not logged
							logger.debug_general( "Checking RAS input.");
							
							// valid turns false at the first failed check, and each later check
							// tests it first, so only the first error message is sent. That test
							// also keeps a null line from reaching contains.
							boolean valid = true;
							String error="";
							
							if(receivedInput == null && valid){
								error = "Invalid format string: Input must not be empty";
								valid = !valid;
							}
							// At least two colons are required; indexOf equal to lastIndexOf means
							// there is one colon or none.
							if(valid && (!receivedInput.contains("&&") || !receivedInput.contains(":") ||
								 (receivedInput.indexOf(":") == receivedInput.lastIndexOf(":")))){
								error = "Invalid format string: Syntax error, Delimiters not found";
								valid = !valid;
							}
							if(valid && (!receivedInput.contains("user") || !receivedInput.contains("tokn"))){
								error = "Invalid format string: Syntax error, Identifiers not found";
								valid = !valid;
							}
							// 14 is the length of the shortest accepted form, user:x&&tokn:y, with
							// one-character values: 5 + 1 + 2 + 5 + 1.
							if(valid && receivedInput.length()<14){
								error = "Invalid format string: Identifiers must have a value";
								valid = !valid;
							}
							
							if(valid){
								// For user:u1&&tokn:t1, the splits give user:u1 and tokn:t1, then
								// u1 and t1. Only elements 0 and 1 are read, so text after a
								// further && or colon is ignored. An empty value, as in
								// user:&&tokn:abcdef, passes the length check but leaves
								// userString with one element, which the catch below handles.
								String[] separated= receivedInput.split("&&");
								String [] userString = separated[0].split(":");
								String [] tokenString = separated[1].split(":");
								String userName = userString[1];
								String token = tokenString[1];
								
								boolean found = false;
								
								NIClientDescriptor[] clientInfo = NICommunicationServer.getInstanceOf().getConnectedClients();
								for(NIClientDescriptor client : clientInfo){
									// A match needs all three: client type DSGUI, the same token
									// and the same user name. The first match ends the search.
									if(client.getClientType().equals("DSGUI") &&
											client.getClientConnectionToken().equals(token) &&
											client.getUserName().equals(userName)){
										found = true;
										break;
									}
								}
								
								logger.debug_general("User " + userName + " is " + (found ? "" : "not") + " connected.");
								
								output.println( (found ? "1" : "0") );
								logger.debug_general ("Response sent.");
							}
							else{
								logger.debug_general (error);
								output.println(error);
							}
						}
						catch (IOException e){
							logger.debug_general("RAS client disconnected...");
							logger.throwable(e);
						}
						catch (ArrayIndexOutOfBoundsException e){
							// Reached when a value is empty and a split leaves fewer than two
							// parts. The reply is the same message that the length check gives.
							String error = "Invalid format string: Identifiers must have a value";
							logger.debug_general (error);
							output.println(error);
						}
						finally{
							input.close();
							output.close();
						}
					}
					socket.close();
				}
			}
			catch(Exception e) {
				logger.debug_general("RAS socket listener error: " + e.getMessage());
			}
			finally{
				try{
					if(serverSocket !=null) serverSocket.close();
				}catch(IOException e){
					logger.debug_general("RAS socket listener error during closing the socket: " + e.getMessage());
				}
			}
		}
		
		public void shutDown(){
			// The flag is cleared before the socket is closed, so the failed accept meets running
			// false at the next loop check.
			running = false;
			interrupt();
			try{
				if(serverSocket != null) serverSocket.close();
			}catch(IOException e){
				logger.debug_general("RAS socket listener error during closing the socket: " + e.getMessage());
			}
		}
	}
}
