/*
 * Checks that ExportDeleter.deleteOldFiles removes files in EXPORT_DIR under a base directory that
 * were modified before the given cutoff, and keeps newer ones. One file is backdated a minute
 * beyond MAX_AGE and the cutoff is now minus MAX_AGE, so only that file is older than the cutoff.
 */
package com.ibm.storage.csm.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportDeleterTest {

	@Test
	void onlyExportsOlderThanAnHourAreDeleted(@TempDir Path base) throws Exception {
		File dir = base.resolve(ExportDeleter.EXPORT_DIR).toFile();
		dir.mkdirs();
		File old = new File(dir, "S1.csv");
		File fresh = new File(dir, "S2.csv");
		Files.write(old.toPath(), "a".getBytes());
		Files.write(fresh.toPath(), "b".getBytes());
		// With MAX_AGE of an hour, old is dated 61 minutes back, while fresh keeps the current
		// time.
		old.setLastModified(System.currentTimeMillis() - ExportDeleter.MAX_AGE - 60000);

		new ExportDeleter(base.toString()).deleteOldFiles(System.currentTimeMillis() - ExportDeleter.MAX_AGE);

		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}
}
