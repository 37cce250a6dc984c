/*
 * Read-only diagnostic readings of an I/O port: link error counters, speeds and buffer credits. It
 * also gives transceiver (SFP) readings, each as a raw int and as an element descriptor, along
 * with the time they were last read and a validity flag.
 */
package com.ibm.storage.ess.ni.application.results.performance;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The port diagnostic parameter as the NI services hand it out; NIPortDiagnosticParameterImpl implements it.
 */
public interface NIPortDiagnosticParameter extends Serializable {
    long getWWNN();

    long getWWPN();

    /**
     * Java bytes are signed, so codes above 127 come back negative; mask with 0xFF to read them as
     * 0 to 255.
     */
    byte getPortPhyType();

    long getLinkFailErr();

    long getLossSyncErr();

    long getLossSigErr();

    long getPrimSeqErr();

    long getInvTxWordErr();

    long getCRCErr();

    boolean getFECStatus();

    long getUncorrectedBlockErr();

    long getCorrectedBlockErr();

    /**
     * Typed as char, so this is an unsigned 16-bit number rather than text; cast it to int before
     * printing it.
     */
    char getPortSpeedCap();

    char getPortOpSpeed();

    int getPortB2BCredit();

    int getAttachedPortB2BCredit();

    int getNominalRTTLinkLatency();

    byte getConnectorType();

    byte getPortTxType();

    int getTransceiverTemp();

    int getTxBiasCurrent();

    int getSupplyVoltage();

    int getRxPower();

    int getTxPower();

    Calendar getLastSFPReadTime();

    SFPParameterOpticalElementDataDescriptor getTransceiverTempElementDescriptor();

    SFPParameterOpticalElementDataDescriptor getTxBiasCurrentElementDescriptor();

    SFPParameterOpticalElementDataDescriptor getSupplyVoltageElementDescriptor();

    SFPParameterOpticalElementDataDescriptor getRxPowerElementDescriptor();

    SFPParameterOpticalElementDataDescriptor getTxPowerElementDescriptor();

    boolean isSFPDiagParamValid();
}
