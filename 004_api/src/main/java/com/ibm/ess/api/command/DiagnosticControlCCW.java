package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.DiagnosticControlCCWResult;

/**
 * Base for diagnostic CCWs. It fixes the result type to DiagnosticControlCCWResult and reports the
 * LSS given at construction.
 */
public abstract class DiagnosticControlCCW extends CCWBuffer {

  /**
   * The LSS number.
   */
  protected final int lss;
  
  /**
   * Defaults a DiagnosticControlCCW command.
   * 
   * @param lss                        LSS number.
   * @param ccwType                    CCW type.
   * @param dsoSuborder                DSO suborder.
   * @param commandOptions             Command options.
   * @param ccwIdentifierBuffer        CCW identifier buffer.
   */
  public DiagnosticControlCCW(final int lss, int ccwType, byte dsoSuborder, 
             int[] commandOptions, byte[] ccwIdentifierBuffer) {
    super(ccwType, dsoSuborder, commandOptions, ccwIdentifierBuffer);
    // getLSSNumber returns this value unchanged.
    this.lss = lss;
  }

  @Override
  public CCWReturn buildResultData(int returnCode, byte[] responseData) {
    return new DiagnosticControlCCWResult(returnCode, responseData);
  }

  @Override
  public int getLSSNumber() {
    return lss;
  }

}
