package com.ibm.csm.common.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated rows. A value may be quoted with double quotes; inside quotes commas and
 * line ends are part of the value and "" stands for one quote.
 */
public class CSVReader {
	private final BufferedReader reader;

	public CSVReader(InputStream in) {
		reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * @return the values of the next row, or null at the end of the input
	 */
	public String[] readRow() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quoted) {
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						value.append('"');
						i++;
					} else if (c == '"') {
						quoted = false;
					} else {
						value.append(c);
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == ',') {
					values.add(value.toString());
					value.setLength(0);
				} else {
					value.append(c);
				}
			}
			if (!quoted) {
				break;
			}
			line = reader.readLine();
			if (line == null) {
				break;
			}
			value.append('\n');
		}
		values.add(value.toString());
		return values.toArray(new String[values.size()]);
	}
}
