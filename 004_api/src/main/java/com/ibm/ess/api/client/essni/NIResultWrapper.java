/*
 * Exposes a generic NIResult's success flag, code and text by passing each call to the wrapped
 * result.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.application.results.NIResult;

public class NIResultWrapper {
	
	private final NIResult result;
	
	public NIResultWrapper(NIResult niResult) {
		this.result = niResult;
	}
	
	public boolean isSuccessful() {
		return this.result.isSuccessful();
	}
	
	public int getCode() {
		return this.result.getCode();
	}
	
	@Override
	public String toString() {
		return this.result.toString();
	}
	
}
