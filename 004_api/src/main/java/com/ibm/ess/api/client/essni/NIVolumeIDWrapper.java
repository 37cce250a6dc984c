package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Read-only view over an NIVolumeID. Accessors read through to it on every call.
 */
public class NIVolumeIDWrapper {

	private final NIVolumeID id;
	
	public NIVolumeIDWrapper(NIVolumeID id) {
		this.id = id;
	}
	
	public int getVolNumber() {
		return this.id.getVolNumber();
	}
	
	public String getSequence() {
		return this.id.getESS().getSequence(); // The DSS Sequence string for this ESS
	}
	
	public String getBoxName() {
		// Same "type.sequence" format as NILSSIDWrapper, so both key on the same box name.
		return this.id.getESS().getType()+"."+this.id.getESS().getSequence();
	}
	
	public int getLSS() {
		return this.id.getLSS().getLSSNumber();
	}	

	@Override
	public String toString() {
		return this.id.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only when box name, LSS number and volume number all match.
		if (obj != null && this.getClass() == obj.getClass()) {
			NIVolumeIDWrapper objVol = (NIVolumeIDWrapper) obj;
			if (this.getBoxName() != null && this.getBoxName().equals(objVol.getBoxName()) && this.getLSS() == objVol.getLSS() &&
					this.getVolNumber() == objVol.getVolNumber()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals: the box name, the LSS number and the volume number.
		return 31 * (31 * this.getBoxName().hashCode() + this.getLSS()) + this.getVolNumber();
	}
}
