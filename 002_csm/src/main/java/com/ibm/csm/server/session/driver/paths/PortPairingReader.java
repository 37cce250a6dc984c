package com.ibm.csm.server.session.driver.paths;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.PropertyReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The port pairings the administrator chose for the paths between storage systems, read from the
 * CSV file portpairings.csv in the properties directory. Each line is one PortPairsMapping: the
 * systems (box:box, box:box:session or box:LSS:box:LSS) followed by the port pairs
 * (portOne:portTwo, optionally grouped under "even" and "odd" LSSs, and "onedir" last for one
 * direction only); lines starting with # are comments. The file is read again when it changes.
 */
public class PortPairingReader {

	static final String FILE_NAME = "portpairings.csv";

	private static PortPairingReader instance;

	private final File file;

	private long lastRead = -1L;

	private Map<String, PortPairsMapping> mappings = new HashMap<String, PortPairsMapping>();

	PortPairingReader(File file) {
		this.file = file;
	}

	public static synchronized PortPairingReader getPortPairingReader() {
		if (instance == null) {
			instance = new PortPairingReader(new File(PropertyReader.determinePropertiesLocation(), FILE_NAME));
		}
		return instance;
	}

	/**
	 * @return the ports from boxA to boxB, seen from boxA: those for the session first, then those
	 *         for the two LSSs, then those for the two boxes; null if the file names none
	 */
	public synchronized ArrayList<PortPair> getPortPairs(String boxA, String boxB, int lssA, int lssB, String sessionName) {
		load();
		String[] keys = {PortPairsMapping.buildSessionKey(boxA, boxB, sessionName),
				PortPairsMapping.buildLSStoLSSKey(boxA, Integer.toString(lssA), boxB, Integer.toString(lssB)),
				PortPairsMapping.buildLSStoLSSKey(boxA, "0x" + Integer.toHexString(lssA), boxB, "0x" + Integer.toHexString(lssB)),
				PortPairsMapping.buildBoxtoBoxKey(boxA, boxB)};
		for (String key : keys) {
			PortPairsMapping mapping = mappings.get(key);
			if (mapping != null) {
				return mapping.getPortsList(boxA, lssA);
			}
		}
		return null;
	}

	/** Reads the file if it changed since it was last read; a line in error is logged and skipped. */
	private void load() {
		final String METHOD = "load";
		long modified = file.isFile() ? file.lastModified() : 0L;
		if (modified == lastRead) {
			return;
		}
		Map<String, PortPairsMapping> read = new HashMap<String, PortPairsMapping>();
		if (modified != 0L) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					try {
						PortPairsMapping mapping = new PortPairsMapping(line.split("\\s*,\\s*"));
						read.put(mapping.getPortPairingKey(), mapping);
						if (!mapping.getBoxPortPairs().isEntrySingleDirection()) {
							read.put(mapping.getPortPairingReverseKey(), mapping);
						}
					} catch (IllegalArgumentException e) {
						Log.warning(this, METHOD, "Port pairing line ignored: " + line + ": " + e.getMessage());
					}
				}
			} catch (IOException e) {
				Log.exception(this, METHOD, e);
			}
		}
		mappings = read;
		lastRead = modified;
	}

	/** @return the content of the file (empty if there is none) */
	public synchronized FileDataCmdResult getFileData() {
		FileDataCmdResult result = new FileDataCmdResult("IWNR1602I");
		result.setFilename(file.getName());
		result.setEncoding(StandardCharsets.UTF_8.name());
		try {
			result.setData(file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
		} catch (IOException e) {
			Log.exception(this, "getFileData", e);
			result.setMsgKey("IWNR1603E");
		}
		return result;
	}

	/** Replaces the content of the file; it is used from the next path command on. */
	public synchronized CmdResult setFileData(String data) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
			lastRead = -1L;
			return new CmdResult("IWNR1604I", file.getName());
		} catch (IOException e) {
			Log.exception(this, "setFileData", e);
			return new CmdResult("IWNR1605E", file.getName(), e.getMessage());
		}
	}
}
