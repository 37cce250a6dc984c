package com.ibm.ess.api.client.zos;

/**
 * Sends a buffer with a function code to the z/OS system data mover, natively or through an IP
 * agent, and gets its reply in the same buffer.
 */
public interface IZOSCCWPipeWrapper {

  /**
   * @return the return code of the function; 0 when it succeeded
   */
  int sendzOSCommand(int functionCode, int bufLen, byte[] zBuf);

  /**
   * @param inputLen how many bytes of the buffer are input
   * @return the return code of the function; 0 when it succeeded
   */
  int sendzOSCommand(int functionCode, int bufLen, int inputLen, byte[] zBuf);
}
