/*
 * Loads a file of at most 16 KB into memory once, when the object is built, and records its
 * absolute path and an error code instead of throwing. Callers check getErrorCode before using
 * getContent, which stays null on any failure.
 */
package com.ibm.storage.ess.ni.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

public class NISmallFile implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int MAX_SIZE_OF_SMALL_FILE = 16 * 1024;	// 16k bytes
	
	private String srcFilePath = null;
	/**
	 * Zero after a successful load; each failure branch below sets its own negative code.
	 */
	int errorCode;
	
	/**
	 * Raw content of the source file, or null if it could not be loaded.
	 */
	byte[] content = null;
	
	public NISmallFile(String srcFilePath) {
		errorCode = 0;
		setFileContent(srcFilePath);
	}

	private void setFileContent(String srcFilePath) {
		if (null == srcFilePath) {
			this.errorCode = -1099694077;
			return;
		}
		FileInputStream fis = null;
		try {
			File srcFile = new File(srcFilePath);
			this.srcFilePath = srcFile.getAbsolutePath();
			long lengthOfSrcFile = srcFile.length();
			// A 16384-byte file still loads, but 16385 is rejected before opening; a missing file
			// reports length 0 and fails at the open instead.
			if (lengthOfSrcFile > MAX_SIZE_OF_SMALL_FILE) {
				errorCode = -1099632543;
				return;
			}
			fis = new FileInputStream (srcFile);
			byte[] temp = new byte[(int)lengthOfSrcFile];
			fis.read(temp);
			this.content = temp;
		} catch (FileNotFoundException e) {
			errorCode = -1099688445;
		} catch (IOException e) {
			errorCode = -1099688444;
		} finally {
			try {
				if(null != fis) {
					fis.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public byte[] getContent() {
		return content;
	}
	
	public String getSourceFilePath() {
		return this.srcFilePath;
	}


	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
