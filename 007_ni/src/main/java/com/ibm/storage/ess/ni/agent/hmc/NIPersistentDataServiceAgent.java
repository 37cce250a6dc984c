package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.NIAgentProperties;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.application.results.NIPersistentDataReadResult;
import com.ibm.storage.ess.ni.application.results.NIPersistentDataStatistics;
import com.ibm.storage.ess.ni.application.results.NIPersistentDataWriteResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIPersistentDataReadResultImpl;
import com.ibm.storage.ess.ni.results.NIPersistentDataStatisticsImpl;
import com.ibm.storage.ess.ni.results.NIPersistentDataWriteResultImpl;
import com.ibm.storage.ess.ni.services.NIPersistentDataService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains code to save persistent data.
 *
 */
public class NIPersistentDataServiceAgent extends NIConfigServiceAgent implements NIPersistentDataService {

	private final static Logger logger = NILoggerFactory.getLogger(NIPersistentDataServiceAgent.class);

	private static final String HMC_PERSITENT_UNRECOVERABLE_DIR = "/extra/var/essni/uPersist";
	private static final String HMC_PERSITENT_RECOVERABLE_DIR = "/var/essni/rPersist";
	/**
	 * Five GiB as a long: 1024*1024*1024*5 = 5,368,709,120, which is above the int maximum of
	 * 2,147,483,647, so each factor is cast before multiplying.
	 */
	private static final long TOTAL_UNRECOVERABLE_BYTES_AVAILABLE = (long) 1024 * (long) 1024 * (long) 1024 * (long) 5;
	/**
	 * Five MiB: 1024*1024*5 = 5,242,880 bytes.
	 */
	private static final long TOTAL_RECOVERABLE_BYTES_AVAILABLE = (long) 1024 * (long) 1024 * (long) 5;

	/**
	 * Remaining quota per directory. It is set from the files on disk at construction and reduced
	 * by each successful save.
	 */
	private long unrecoverableSpaceAvailable;
	private long recoverableSpaceAvailable;
	private File unrecoverableDir;
	private File recoverableDir;

	public NIPersistentDataServiceAgent() {
		File unrecoverableF;
		File recoverableF;
		logger.debug_general("Constructor persistent data service agent.");

		// Only agent types 3 and 10 get directories. Any other type returns here with both
		// directory fields null, so every later call on this instance fails.
		switch (NIAgentProperties.getAgentType()) {
		case NIAgentProperties.AGENT_TYPE_2107_MC:
			unrecoverableF = new File(HMC_PERSITENT_UNRECOVERABLE_DIR);
			recoverableF = new File(HMC_PERSITENT_RECOVERABLE_DIR);
			break;

		case NIAgentProperties.AGENT_TYPE_OFFLINE:
			// The persistence directories sit under this system property; if it is unset, string
			// concatenation makes the path begin with "null".
			String derbyHome = System.getProperty("db2j.system.home");
			unrecoverableF = new File(derbyHome + File.separator + "uPersist");
			recoverableF = new File(derbyHome + File.separator + "rPersist");
			break;

		default:
			logger.error("NIPersistentDataServiceAgent running somewhere other than OLC or the 2107 HMC.  Calls to this service will fail!");
			return;
		}

		/*
		 * Ensure the necessary directories exist.
		 */
		unrecoverableDir = unrecoverableF;
		recoverableDir = recoverableF;

		if (!unrecoverableDir.exists()) {
			unrecoverableDir.mkdirs();
		}

		if (!recoverableDir.exists()) {
			recoverableDir.mkdirs();
		}

		logger.debug_general("Directorys initiated.");

		/*
		 * Determine how much space is is currently savable.
		 */
		File[] temp = unrecoverableDir.listFiles();
		// Quota minus every entry now in the directory, leftover .update temp files included. For
		// example, files of 1,000 and 2,000 bytes leave 5,242,880 - 3,000 = 5,239,880 recoverable
		// bytes.
		unrecoverableSpaceAvailable = TOTAL_UNRECOVERABLE_BYTES_AVAILABLE;
		for (int i = 0; i < temp.length; i++) {
			unrecoverableSpaceAvailable -= temp[i].length();
		}

		temp = recoverableDir.listFiles();
		recoverableSpaceAvailable = TOTAL_RECOVERABLE_BYTES_AVAILABLE;
		for (int i = 0; i < temp.length; i++) {
			recoverableSpaceAvailable -= temp[i].length();
		}

		logger.debug_general("Space available determined.");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.storage.ess.ni.services.NIPersistentDataService#
	 * savePersistentData(byte[], java.lang.String, boolean)
	 */
	@Override
	public synchronized NIPersistentDataWriteResult savePersistentData(byte[] serializedData, String index, boolean recoverable) throws NIServerException {
		File tmpFile;
		File outputDir;
		File indexFile;
		long oldLength;
		// The index becomes a file name inside the chosen directory. It is rejected before any
		// file system access if it has separators or is "." or "..".
		if (!isPlainFileName(index)) {
			logger.error("Invalid persistent data index: " + index);
			throw new NIServerException(2, "Invalid persistent data index.");
		}
		if (recoverable) {
			outputDir = recoverableDir;
			// When there is not enough quota, a failed result is returned instead of an exception,
			// and nothing is written.
			if (serializedData.length > recoverableSpaceAvailable) {
				NIPersistentDataWriteResult result = new NIPersistentDataWriteResultImpl(false, -1098841600L, index);
				return result;
			}
		} else {
			outputDir = unrecoverableDir;
			if (serializedData.length > unrecoverableSpaceAvailable) {
				NIPersistentDataWriteResult result = new NIPersistentDataWriteResultImpl(false, -1098841600L, index);
				return result;
			}
		}

		/* Save data to a temp file. */
		try {
			// All data goes to a temp file first, so a failure here leaves any existing file for
			// this index unchanged.
			tmpFile = saveToTemp(index, outputDir, serializedData);
		} catch (IOException e) {
			logger.error("IOException while writing temp file for index: " + index);
			logger.throwable(e);
			throw new NIServerException(2, "IOException when writing temp file.");
		}

		/* Copy the temp file's contents to the real file. */
		try {
			// copyFromTemp deletes the old index file before copying, so a failure during the copy
			// can leave the index missing or partial.
			indexFile = new File(outputDir, index);
			oldLength = indexFile.length();
			copyFromTemp(tmpFile, indexFile);
		} catch (IOException e) {
			logger.error("IOException when copying data from temp file (" + tmpFile.getName() + ") to index file (" + index + ").");
			logger.throwable(e);
			throw new NIServerException(2, "IOException when copying data from temp file to index file.");
		}

		// The quota is charged with the length actually on disk after the copy, less the length
		// of any file it replaced.
		if (recoverable) {
			recoverableSpaceAvailable += oldLength - indexFile.length();
		} else {
			unrecoverableSpaceAvailable += oldLength - indexFile.length();
		}

		// A file for this index in the other directory is now stale, so it is removed and its
		// length returned to that directory's quota.
		File otherFile = new File(recoverable ? unrecoverableDir : recoverableDir, index);
		if (otherFile.isFile()) {
			long otherLength = otherFile.length();
			if (otherFile.delete()) {
				if (recoverable) {
					unrecoverableSpaceAvailable += otherLength;
				} else {
					recoverableSpaceAvailable += otherLength;
				}
			}
		}

		logger.debug_general("Saved " + serializedData.length + " bytes for persistent data index: " + index);
		NIPersistentDataWriteResult result = new NIPersistentDataWriteResultImpl(true, 0L, index);
		return result;
	}

	/*
	 * Determine whether the specified index names a single file directly
	 * inside a persistence directory.
	 *
	 * @param index the index key for the data.
	 *
	 * @return true if the index contains no directory components.
	 */
	private static boolean isPlainFileName(String index) {
		// Null and empty name no file, while "." and ".." name the directory itself or its parent.
		if (index == null || index.length() == 0 || index.equals(".") || index.equals("..")) {
			return false;
		}
		// Both separator characters are refused on every platform. The getName test catches any
		// other form the platform treats as a path.
		return index.indexOf('/') == -1 && index.indexOf('\\') == -1 && new File(index).getName().equals(index);
	}

	/*
	 * Save the specified data to a new temp file.
	 *
	 * @param index the index key for the data.
	 *
	 * @param outputDir the directory to place the temp file in.
	 *
	 * @param data the data to place in the temp file.
	 *
	 * @return the temporary file.
	 *
	 * @throws IOException if a file system error occurs.
	 */
	private File saveToTemp(String index, File outputDir, byte[] data) throws IOException {
		File tempFile;
		BufferedOutputStream tempFileOS = null;

		try {
			// The index, padded because File.createTempFile requires a prefix of at least three
			// characters, is the temp-file prefix.
			tempFile = File.createTempFile(index + "___", ".update", outputDir);
			// Removes the temp file at JVM exit if copyFromTemp never reaches its own delete.
			tempFile.deleteOnExit();
			tempFileOS = new BufferedOutputStream(new FileOutputStream(tempFile));
			tempFileOS.write(data);
			tempFileOS.close();
			return tempFile;
		} catch (IOException e) {
			// The stream is closed before rethrowing so the handle is released; the temp file
			// itself stays until exit.
			if (tempFileOS != null)
				tempFileOS.close();
			throw e;
		}
	}

	/*
	 * Copy the data from the specified temp file to the specified index file,
	 * overwriting it if necessary.
	 *
	 * @param tempFile the temporary file.
	 *
	 * @param indexFile the File in which to place the data from tempFile.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	private void copyFromTemp(File tempFile, File indexFile) throws IOException {
		// Existing contents are discarded first, so the index file is replaced rather than
		// appended to.
		indexFile.delete();
		indexFile.createNewFile();

		FileInputStream is = new FileInputStream(tempFile);
		FileOutputStream os = new FileOutputStream(indexFile);

		int nextByteFromIS;
		while ((nextByteFromIS = is.read()) != -1) {
			os.write(nextByteFromIS);
			os.flush();
		}
		is.close();
		os.close();

		// The temp file is deleted only after a complete copy. On an exception it remains until
		// JVM exit.
		tempFile.delete();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.ibm.storage.ess.ni.services.NIPersistentDataService#removePersistentData
	 * (java.lang.String)
	 */
	@Override
	public synchronized void removePersistentData(String index) {
		// No path is built from the index, so a name with separators is simply not found and
		// nothing is deleted.
		File indexFile = getFile(index);

		if (indexFile != null) {
			long length = indexFile.length();
			if (indexFile.delete()) {
				if (indexFile.getParentFile().equals(recoverableDir)) {
					recoverableSpaceAvailable += length;
				} else {
					unrecoverableSpaceAvailable += length;
				}
			}
			logger.debug_general("Deleted file for persistent data index: " + index);
		} else {
			logger.debug_general("Deleted file not needed for persistent data index: " + index);
		}
	}

	/*
	 * Get the File object associated with the specified index.
	 *
	 * @param index the index to look for.
	 *
	 * @return the indicated File, or null if it does not exist.
	 */
	private File getFile(String index) {
		// The unrecoverable directory is searched first, so a name present in both directories
		// resolves there. Only regular files match, never subdirectories.
		File[] indexFiles;

		indexFiles = unrecoverableDir.listFiles();
		for (int i = 0; i < indexFiles.length; i++) {
			if (indexFiles[i].isFile() && indexFiles[i].getName().equals(index)) {
				return indexFiles[i];
			}
		}

		indexFiles = recoverableDir.listFiles();
		for (int i = 0; i < indexFiles.length; i++) {
			if (indexFiles[i].isFile() && indexFiles[i].getName().equals(index)) {
				return indexFiles[i];
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.storage.ess.ni.services.
	 * NIPersistentDataService#retrievePersistentData(java.lang.String)
	 */
	@Override
	public synchronized NIPersistentDataReadResult retrievePersistentData(String index) throws NIServerException {
		NIPersistentDataReadResult result;

		File indexFile = getFile(index);
		if (indexFile == null) {
			// A missing index is reported as a failed result, not an exception.
			result = new NIPersistentDataReadResultImpl(false, -1098841856L, index, false, null);

			return result;
		}

		byte[] bytesReadFromFile;
		BufferedInputStream fileInput = null;
		try {
			fileInput = new BufferedInputStream(new FileInputStream(indexFile));
			bytesReadFromFile = new byte[(int) indexFile.length()];
			fileInput.read(bytesReadFromFile);
		} catch (IOException e) {
			logger.error("IOException when reading data from index file (" + indexFile.getName() + ").");
			logger.throwable(e);
			throw new NIServerException(2, "IOException when reading data from index file." + indexFile.getName() + ").");
		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
					fileInput = null;
				} catch (Exception e) {
					logger.error("Exception when closing index file (" + indexFile.getName() + ").");
					logger.throwable(e);
					throw new NIServerException(2, "Exception when closing index file." + indexFile.getName() + ").");
				}
			}
		}

		/* Determine if data was from the recoverable or unrecoverable DIR. */
		boolean recoverable;
		// The flag follows the directory where the file was found.
		if (indexFile.getParentFile().equals(recoverableDir)) {
			recoverable = true;
		} else {
			recoverable = false;
		}

		logger.debug_general("retrieved " + bytesReadFromFile.length + " bytes of persistent data from index: " + index);

		result = new NIPersistentDataReadResultImpl(true, 0L, index, recoverable, bytesReadFromFile);
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.storage.ess.ni.services.
	 * NIPersistentDataService#getPersistentDataStatistics()
	 */
	@Override
	public synchronized NIPersistentDataStatistics getPersistentDataStatistics() {
		String[] unrecoverableIndexes = unrecoverableDir.list();
		String[] recoverableIndexes = recoverableDir.list();

		// Used bytes are quota minus remaining. For example, 5,242,880 - 5,239,880 = 3,000
		// recoverable bytes used.
		NIPersistentDataStatisticsImpl result = new NIPersistentDataStatisticsImpl(true, 0L, /* Error code. */
		unrecoverableSpaceAvailable, /* Unrecoverable bytes available. */
		recoverableSpaceAvailable, /* Recoverable bytes available. */
		(TOTAL_UNRECOVERABLE_BYTES_AVAILABLE - unrecoverableSpaceAvailable), /* Unrecoverable bytes used. */
		(TOTAL_RECOVERABLE_BYTES_AVAILABLE - recoverableSpaceAvailable), /* Recoverable bytes used. */
		unrecoverableIndexes, recoverableIndexes);

		logger.debug_general("Returned statistics for persistent data: " + result);
		return result;
	}

	@Override
	public synchronized String[] getIndexes(String indexPrefix) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		List<String> list = new ArrayList<String>();

		File[] indexFiles;

		indexFiles = unrecoverableDir.listFiles();
		for (int i = 0; i < indexFiles.length; i++) {
			// A null or empty prefix selects every file. Names from both directories are combined
			// with unrecoverable first, so a name present in both appears twice.
			if (indexFiles[i].isFile() && (indexPrefix == null || indexPrefix.equals("") || indexFiles[i].getName().startsWith(indexPrefix))) {
				list.add(indexFiles[i].getName());
			}
		}

		indexFiles = recoverableDir.listFiles();
		for (int i = 0; i < indexFiles.length; i++) {
			if (indexFiles[i].isFile() && (indexPrefix == null || indexPrefix.equals("") || indexFiles[i].getName().startsWith(indexPrefix))) {
				list.add(indexFiles[i].getName());
			}
		}

		logger.debug_general("Returning " + list.size() + " indexes.");
		return list.toArray(new String[0]);
	}

}
