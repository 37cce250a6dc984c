package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.identifiers.NILSSID;

/**
 * Read-only view over an NILSSID. Every accessor reads through to the wrapped ID on each call, so
 * nothing is cached.
 */
public class NILSSIDWrapper {

	private final NILSSID id;
	
	public NILSSIDWrapper(NILSSID id) {
		this.id = id;
	}
	
	public String getSequence() {
		return this.id.getESS().getSequence(); // The DSS Sequence string for this ESS
	}
	
	public String getBoxName() {
		// Box name is "type.sequence". equals uses it as the storage unit key.
		return this.id.getESS().getType()+"."+this.id.getESS().getSequence();
	}
	
	public int getLSS() {
		return this.id.getLSSNumber();
	}
	
	public int getSSID() {
	    return this.id.getSSID();
	}
	
	public long getWWNN() {
		return this.id.getESS().getWWNN(); // The WWNN for this ESS
	}

	@Override
	public String toString() {
		return this.id.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the box name and the LSS number both match. The SSID and the WWNN are not
		// compared.
		if (obj != null && this.getClass() == obj.getClass()) {
			NILSSIDWrapper objVol = (NILSSIDWrapper) obj;
			if (this.getBoxName() != null && this.getBoxName().equals(objVol.getBoxName()) && this.getLSS() == objVol.getLSS()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals: the box name and the LSS number.
		return 31 * this.getBoxName().hashCode() + this.getLSS();
	}
}
