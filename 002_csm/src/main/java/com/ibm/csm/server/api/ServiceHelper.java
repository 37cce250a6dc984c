/*
 * Converts CmdResult objects into maps and JSON strings for API responses, and parses JSON array
 * strings into Java arrays. buildResultMap fills the common message fields, adds nested results or
 * token details depending on the result's subtype, and attaches a translated message whose
 * provider is picked from the message key. buildResultJSON serializes that map, and buildResultMap
 * calls it for every nested result, so nested results are rendered recursively.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.TokenRequestResult;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServiceHelper {
	
	/**
	 * Passes an empty locale list to the translation step.
	 */
	public static Map<String, Object> buildResultMap (CmdResult result) throws IOException {
		return buildResultMap(result, new ArrayList<Locale>());
	}
	
	public static Map<String, Object> buildResultMap (CmdResult result, List<Locale> locales) throws IOException {
		
		String key = result.getMsgKey();
		long timestamp = result.getBaseDate().getTime();
		String[] inserts = result.getInserts();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg", key);
		map.put("timestamp", timestamp);
		map.put("inserts", inserts);		
		if (result instanceof RMCmdResult) {
			// Each nested result is serialized by buildResultJSON and parsed back, so "results"
			// holds JSON objects rather than strings; a null array leaves the key out.
			CmdResult[] results = ((RMCmdResult) result).getResults();
			if(results != null){
				List<JSONObject> resultStrings  = new ArrayList<JSONObject>();
				for (CmdResult r : results) {
					String inner = buildResultJSON(r,locales);					
					JSONObject o3 = JSONObject.parse(inner);								
					resultStrings.add( o3);				
				}				
				map.put("results", resultStrings);	
				
			}			
		} else if (result instanceof TokenRequestResult) {
			TokenRequestResult trr = (TokenRequestResult) result;
			map.put("token", trr.getToken());
			map.put("expire_time_milliseconds", trr.getExpired_time().getTime());
			map.put("user", trr.getPrincipal().getName());
			map.put("created_time_milliseconds", trr.getCreated_time().getTime());
		} 
			// Runs for every subtype; keys that match no prefix give an empty provider name.
			map.put("msgTranslated", result.toString(getProviderName(result.getMsgKey()), locales));
		return map;
	}
	
	
	public static String buildResultJSON (CmdResult result, List<Locale> locales) throws IOException {
		Map<String, Object> map = buildResultMap(result,locales);				
		String jsonResult = Obj2Json.toJson(map).serialize();
		return jsonResult;
	}
	
	/**
	 * Each element is cast to String, so a number or nested object throws ClassCastException.
	 */
	public static String[] convertToRealStringArray(String input) throws IOException {
		JSONArray array = JSONArray.parse(input);
		List<String> list = new ArrayList<String>();
		for (Object entry : array) {
			list.add((String)entry);
		}
		return list.toArray(new String[list.size()]);
	}
	
	public static int[] convertToRealIntArray(String input) throws IOException {
		JSONArray array = JSONArray.parse(input);
		int[] list1 = new int[array.size()];
		int i=0;
		for (Object entry : array) {
			// Entries must be Long, or a ClassCastException is thrown; intValue keeps only the low
			// 32 bits of larger values.
			list1[i]  = ((Long)entry).intValue();
			i++;
		}
		return list1;
	}

	/**
	 * Utility method for getting the msg provider name using the msg key
	 * @param msgKey
	 * @return the provider name of the msg key
	 */
	public static String getProviderName(String msgKey){
		// The fourth character picks the provider only when the key starts with 'I' and has more
		// than three characters, for example "IWNR1234" has 'R' at index 3 and gives RMMessages;
		// an 'I' key with any other fourth character returns "". A null key throws
		// NullPointerException.
		if (msgKey.length()> 3 && msgKey.charAt(0)=='I'){
			if (msgKey.charAt(3)=='R')
				return "RMMessages";
			if (msgKey.charAt(3)=='H')
				return "HWMessages";
			if (msgKey.charAt(3)=='E')
				return "ECMessage";
			if (msgKey.charAt(3)=='G')
				return "CGMessages";
		}
		else if(msgKey.length()>0 && msgKey.charAt(0)=='C'){
			return "CCWReturnCodes";
		}
		else if(msgKey.length()>0 && msgKey.startsWith("SVC")){
			return "SVCReturnCodes";
		}
		return "";
	}
	
}
