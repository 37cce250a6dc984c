/*
 * Holds one snapshot of a port's diagnostic data: link error counters, FEC counters, speed
 * bitmasks, B2B credits, and transceiver readings, each paired with an element descriptor. All
 * values are passed to the single constructor and are only read back afterwards through the
 * interface getters. toString turns the record into one line of text. It decodes the two speed
 * bitmasks through the private helpers and SPEED_DEF rather than printing their raw numbers.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIPortDiagnosticParameter;
import com.ibm.storage.ess.ni.application.results.performance.SFPParameterOpticalElementDataDescriptor;

import java.io.Serializable;
import java.util.Calendar;

public class NIPortDiagnosticParameterImpl implements NIPortDiagnosticParameter, Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Labels for the speed bitmasks, indexed from the high end: entry i names bit 15 - i, so bit
     * 15 is "1G", bit 11 is "8G" and bit 6 is "256G". Bits 5 to 0 have no label here; bits 0 and 1
     * are read as flags by the helpers below.
     */
    private static final String[] SPEED_DEF = {"1G","2G","4G","10G","8G","16G","32G","64G","128G","256G"};

    private long WWNN;
    private long WWPN;
    private byte portPhyType;
    private long linkFailErr;
    private long lossSyncErr;
    private long lossSigErr;
    private long primSeqErr;
    private long invTxWordErr;
    private long CRCErr;
    private boolean FECStatus;
    private long uncorrectedBlockErr;
    private long correctedBlockErr;
    /**
     * Raw 16-bit speed bitmasks. Because char is unsigned, the right shifts in the helpers bring
     * in zeros and never sign-extend.
     */
    private char portSpeedCap;
    private char portOpSpeed;
    private int portB2BCredit;
    private int attachedPortB2BCredit;
    private int nominalRTTLinkLatency;
    private byte connectorType;
    private byte portTxType;
    private int transceiverTemp;
    private SFPParameterOpticalElementDataDescriptor transceiverTempElementDescriptor;
    private int txBiasCurrent;
    private SFPParameterOpticalElementDataDescriptor txBiasCurrentElementDescriptor;
    private int supplyVoltage;
    private SFPParameterOpticalElementDataDescriptor supplyVoltageElementDescriptor;
    private int rxPower;
    private SFPParameterOpticalElementDataDescriptor rxPowerElementDescriptor;
    private int txPower;
    private SFPParameterOpticalElementDataDescriptor txPowerElementDescriptor;
    boolean SFPDiagParamValid;
    /**
     * Holds the caller's own Calendar instance; toString prints "-" when it is null.
     */
    private Calendar lastSFPReadTime;

    /**
     * Stores every argument as given, with no validation or copying, so later changes to the
     * passed Calendar or descriptor objects show through the getters. Each transceiver reading is
     * followed by its descriptor, and the last two arguments are the read time and then the
     * validity flag. Callers must keep this order, since neighbouring parameters share types and a
     * swap would still compile.
     */
    public NIPortDiagnosticParameterImpl(
        long wwnn,
        long wwpn, 
        byte portPhyType, 
        long linkFailErr, 
        long lossSyncErr, 
        long lossSigErr, 
        long primSeqErr, 
        long invTxWordErr, 
        long CRCErr, 
        boolean FECStatus, 
        long uncorrectedBlockErr, 
        long correctedBlockErr, 
        char portSpeedCap, 
        char portOpSpeed, 
        int portB2BCredit,
        int attachedPortB2BCredit, 
        int nominalRTTLinkLatency, 
        byte connectorType,
        byte portTxType, 
        int transceiverTemp, 
        SFPParameterOpticalElementDataDescriptor transceiverTempElementDescriptor, 
        int txBiasCurrent, 
        SFPParameterOpticalElementDataDescriptor txBiasCurrentElementDescriptor, 
        int supplyVoltage, 
        SFPParameterOpticalElementDataDescriptor supplyVoltageElementDscriptor, 
        int rxPower, 
        SFPParameterOpticalElementDataDescriptor rxPowerElementDescriptor,
        int txPower, 
        SFPParameterOpticalElementDataDescriptor txPowerElementDescriptor,
        Calendar lastSFPReadTime,
        boolean SFPDiagParamValid
    ) {

        this.WWNN = wwnn;
        this.WWPN = wwpn;
        this.portPhyType = portPhyType;
        this.linkFailErr = linkFailErr;
        this.lossSyncErr = lossSyncErr;
        this.lossSigErr = lossSigErr;
        this.primSeqErr = primSeqErr;
        this.invTxWordErr = invTxWordErr;
        this.CRCErr = CRCErr;
        this.FECStatus = FECStatus;
        this.uncorrectedBlockErr = uncorrectedBlockErr;
        this.correctedBlockErr = correctedBlockErr;
        this.portSpeedCap = portSpeedCap;
        this.portOpSpeed = portOpSpeed;
        this.portB2BCredit = portB2BCredit;
        this.attachedPortB2BCredit = attachedPortB2BCredit;
        this.nominalRTTLinkLatency = nominalRTTLinkLatency;
        this.connectorType = connectorType;
        this.portTxType = portTxType;
        this.transceiverTemp = transceiverTemp;
        this.transceiverTempElementDescriptor = transceiverTempElementDescriptor;
        this.txBiasCurrent = txBiasCurrent;
        this.txBiasCurrentElementDescriptor = txBiasCurrentElementDescriptor;
        this.supplyVoltage = supplyVoltage;
        this.supplyVoltageElementDescriptor = supplyVoltageElementDscriptor;
        this.rxPower = rxPower;
        this.rxPowerElementDescriptor = rxPowerElementDescriptor;
        this.txPower = txPower;
        this.txPowerElementDescriptor = txPowerElementDescriptor;
        this.lastSFPReadTime = lastSFPReadTime;
        this.SFPDiagParamValid = SFPDiagParamValid;
    }

    @Override
    public long getWWNN() {
        return WWNN;
    }

    @Override
    public long getWWPN() {
        return WWPN;
    }

    @Override
    public byte getPortPhyType() {
        return portPhyType;
    }

    @Override
    public long getLinkFailErr() {
        return linkFailErr;
    }

    @Override
    public long getLossSyncErr() {
        return lossSyncErr;
    }

    @Override
    public long getLossSigErr() {
        return lossSigErr;
    }

    @Override
    public long getPrimSeqErr() {
        return primSeqErr;
    }

    @Override
    public long getInvTxWordErr() {
        return invTxWordErr;
    }

    @Override
    public long getCRCErr() {
        return CRCErr;
    }

    @Override
    public boolean getFECStatus() {
        return FECStatus;
    }

    @Override
    public long getUncorrectedBlockErr() {
        return uncorrectedBlockErr;
    }

    @Override
    public long getCorrectedBlockErr() {
        return correctedBlockErr;
    }

    /**
     * Returns the raw bitmask; the decoded text is only produced inside toString.
     */
    @Override
    public char getPortSpeedCap() {
        return portSpeedCap;
    }

    /**
     * Returns the raw bitmask, including the bit 0 and bit 1 flags that the helpers interpret.
     */
    @Override
    public char getPortOpSpeed() {
        return portOpSpeed;
    }

    @Override
    public int getPortB2BCredit() {
        return portB2BCredit;
    }

    @Override
    public int getAttachedPortB2BCredit() {
        return attachedPortB2BCredit;
    }

    @Override
    public int getNominalRTTLinkLatency() {
        return nominalRTTLinkLatency;
    }

    @Override
    public byte getConnectorType() {
        return connectorType;
    }

    @Override
    public byte getPortTxType() {
        return portTxType;
    }

    @Override
    public int getTransceiverTemp() {
        return transceiverTemp;
    }

    @Override
    public int getTxBiasCurrent() {
        return txBiasCurrent;
    }

    @Override
    public int getSupplyVoltage() {
        return supplyVoltage;
    }

    @Override
    public int getRxPower() {
        return rxPower;
    }

    @Override
    public int getTxPower() {
        return txPower;
    }

    @Override
    public Calendar getLastSFPReadTime() {
        return lastSFPReadTime;
    }

    @Override
    public SFPParameterOpticalElementDataDescriptor getTransceiverTempElementDescriptor() {
        return transceiverTempElementDescriptor;
    }

    @Override
    public SFPParameterOpticalElementDataDescriptor getTxBiasCurrentElementDescriptor() {
        return txBiasCurrentElementDescriptor;
    }

    @Override
    public SFPParameterOpticalElementDataDescriptor getSupplyVoltageElementDescriptor() {
        return supplyVoltageElementDescriptor;
    }

    @Override
    public SFPParameterOpticalElementDataDescriptor getRxPowerElementDescriptor() {
        return rxPowerElementDescriptor;
    }

    @Override
    public SFPParameterOpticalElementDataDescriptor getTxPowerElementDescriptor() {
        return txPowerElementDescriptor;
    }

    @Override
    public boolean isSFPDiagParamValid() {
        return SFPDiagParamValid;
    }

    /**
     * This method return a printable representation of the object.
     * @return a String representing the object.
     */
    @Override
    public String toString() {
    	// Appending to one buffer keeps the fields in declaration order. Each descriptor
    	// contributes its own toString, or "null" when absent, through string concatenation.
    	StringBuffer sb = new StringBuffer("NILinkDiagnosticParameter: [");
    	sb.append("WWNN : "+WWNN+", ");
    	sb.append("WWPN : "+WWPN+", ");
        sb.append("Port Phy Type : "+portPhyType+", ");
        sb.append("Link Fail Err : "+linkFailErr+", ");
        sb.append("Loss Sync Err : "+lossSyncErr+", ");
        sb.append("Loss Sig Err : "+lossSigErr+", ");
        sb.append("Prim Seq Err : "+primSeqErr+", ");
        sb.append("Inv Tx Word Err : "+invTxWordErr+", ");
        sb.append("CRC Err : "+CRCErr+", ");
        sb.append("FEC Status : "+FECStatus+", ");
        sb.append("Uncorrected Block Err : "+uncorrectedBlockErr+", ");
        sb.append("Corrected Block Err : "+correctedBlockErr+", ");
        // The speed fields are printed decoded, while the byte type codes appear as signed
        // numbers, so a byte of 0x80 prints as -128.
        sb.append("Port Speed Cap : "+getPortSpeedCapDesription()+", ");
        sb.append("Port Op Speed : "+getPortOpSpeedDesription()+", ");
        sb.append("Port B2B Credit : "+portB2BCredit+", ");
        sb.append("Attached Port B2B Credit : "+attachedPortB2BCredit+", ");
        sb.append("Nominal RTT Link Latency : "+nominalRTTLinkLatency+", ");
        sb.append("Connector Type : "+connectorType+", ");
        sb.append("Port Tx Type : "+portTxType+", ");
        sb.append("Transceiver Temp : "+transceiverTemp+", ");
        sb.append("Transceiver Temp Element Descriptor : "+transceiverTempElementDescriptor+", ");
        sb.append("Tx Bias Current : "+txBiasCurrent+", ");
        sb.append("Tx Bias Current Element Descriptor : "+this.txBiasCurrentElementDescriptor+", ");
        sb.append("Supply Voltage : "+supplyVoltage+", ");
        sb.append("Supply Voltage Element Descriptor : "+supplyVoltageElementDescriptor+", ");
        sb.append("Rx Power : "+rxPower+", ");
        sb.append("Rx Power Element Descriptor : "+rxPowerElementDescriptor+", ");
        sb.append("Tx Power : "+txPower+", ");
        sb.append("Tx Power Element Descriptor : "+txPowerElementDescriptor+", ");
        // getTime converts the Calendar to a Date, so the printed form is the Date's text rather
        // than the Calendar's full field dump.
        sb.append("Last SFP Read Time : "+((lastSFPReadTime==null) ? "-" : lastSFPReadTime.getTime())+"]");

        return sb.toString();
    }    
    
	/**
	 * Decodes the operating speed to a single label. Bit 0 takes priority and means no speed was
	 * established; otherwise bits 15 down to 6 are tested and the first set bit wins. Example:
	 * 0x2000 has bit 13 set, found at i = 2, giving "4G". A value of 0x0001 gives "Speed Not
	 * Established", and a value with none of bits 0 or 15 to 6 set gives "Unknown".
	 */
	private String getPortOpSpeedDesription() {
		
		int bit1 = 1;
		
		// Bit 0 is checked before the scan, so a flagged value never maps to a speed even if
		// higher bits are also set.
		if( (bit1 & portOpSpeed)==1 ) {
			return "Speed Not Established";
		}
		for (int i=0; i<10; i++) {
			// Operator precedence makes this portOpSpeed >> (15 - i), which moves the tested bit
			// to position 0 for the mask on the next line.
			bit1 = portOpSpeed >> 15-i;
			bit1 = bit1 & 1;
			if (bit1==1) {
				return SPEED_DEF[i];
			}
		}
		return "Unknown";
	}

	/**
	 * Lists every supported speed rather than just one. If bit 0 of the capability mask is set the
	 * result is "Unknown"; otherwise each set bit among 15 to 6 adds its label and a space.
	 * Example: 0xE000 has bits 15, 14 and 13 set and gives "1G 2G 4G ".
	 */
	private String getPortSpeedCapDesription() {

		StringBuffer sb = new StringBuffer();
		int bit1 = 1;

		// When bit 0 is set the label list is skipped entirely, but the configured suffix below is
		// still considered.
		if( (bit1 & portSpeedCap)==1 ) {
			sb.append("Unknown");
		} else {
			for (int i=0; i<10; i++) {
				bit1 = portSpeedCap >> 15-i;
				bit1 = bit1 & 1;
				if (bit1==1) {
					sb.append(SPEED_DEF[i]);
					sb.append(" ");
				}
			}
		}
		// This suffix reads bit 1 of portOpSpeed, not of the capability mask. Example: a
		// portOpSpeed of 0x0802 has bits 1 and 11 set, so " (Configured to 8G)" follows the list,
		// its leading space sitting after the list's trailing one. If bit 0 of portOpSpeed is also
		// set, the suffix reads "Speed Not Established".
		bit1 = 2;
		bit1 = portOpSpeed & bit1;
		// The shift moves bit 1 down to position 0, so the test below compares against 1 rather
		// than 2.
		bit1 = bit1 >> 1;
		if (bit1==1) {
			sb.append(" (Configured to ");
			sb.append(getPortOpSpeedDesription());
			sb.append(")");
		}
		// The result can be empty: a capability mask with none of bits 0 or 15 to 6 set, combined
		// with bit 1 of portOpSpeed clear, appends nothing.
		return sb.toString();
	}

}
