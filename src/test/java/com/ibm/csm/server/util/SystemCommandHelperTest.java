package com.ibm.csm.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemCommandHelperTest {

	@Test
	void aCommandThatClosesItsOutputBeforeItEndsKeepsItsOutputAndExitCode(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("closing.sh");
		Files.write(script, "#!/bin/sh\necho done\nexec >&- 2>&-\nsleep 1\nexit 3\n".getBytes());
		script.toFile().setExecutable(true);

		SystemCommandHelper helper = new SystemCommandHelper(script.toString(), 10000);
		helper.runCommand();

		assertEquals("done", helper.getStdout());
		assertEquals(3, helper.getRc());
	}
}
