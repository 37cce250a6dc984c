/*
 * Checks that zipDirectory throws an IOException when the zip file's parent folder does not exist,
 * even though the folder to zip holds a file.
 */
package com.ibm.csm.server.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipToolsTest {

	@Test
	void aZipFileThatCannotBeCreatedFailsTheCall(@TempDir Path dir) throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
		Files.write(logs.resolve("a.log"), "a".getBytes());

		// The "missing" folder is never created, so the zip file can't be opened for writing.
		assertThrows(IOException.class,
			() -> new ZipTools().zipDirectory(dir.resolve("missing").resolve("export.zip").toString(), logs.toString()));
	}
}
