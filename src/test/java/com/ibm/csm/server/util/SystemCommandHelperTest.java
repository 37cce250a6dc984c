/*
 * Runs small shell scripts through SystemCommandHelper. It checks that output and exit code are
 * kept when a script closes its output early or floods standard error. It also checks that a
 * command past its timeout is stopped and marked, so the next one still runs.
 */
package com.ibm.csm.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemCommandHelperTest {

	@Test
	void aCommandThatClosesItsOutputBeforeItEndsKeepsItsOutputAndExitCode(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("closing.sh");
		// The script prints done, closes stdout and stderr with exec, then sleeps a second and
		// exits 3. Its output ends before the process does, yet both the output and the exit code
		// 3 must still be reported.
		Files.write(script, "#!/bin/sh\necho done\nexec >&- 2>&-\nsleep 1\nexit 3\n".getBytes());
		script.toFile().setExecutable(true);

		SystemCommandHelper helper = new SystemCommandHelper(script.toString(), 10000);
		helper.runCommand();

		assertEquals("done", helper.getStdout());
		assertEquals(3, helper.getRc());
	}

	@Test
	void aCommandThatFillsItsErrorPipeBeforeWritingItsOutputFinishes(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("noisy.sh");
		// 200000 bytes of "e" go to stderr before anything reaches stdout. A pipe that is not
		// drained while the command runs would fill, block the script and keep it from printing
		// done.
		Files.write(script, "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' e >&2\necho done\n".getBytes());
		script.toFile().setExecutable(true);

		SystemCommandHelper helper = new SystemCommandHelper(script.toString(), 10000);
		helper.runCommand();

		assertEquals("done", helper.getStdout());
		// Every byte written to stderr is kept, not just what fits in one pipe buffer.
		assertEquals(200000, helper.getStderr().length());
		assertEquals(0, helper.getRc());
	}

	@Test
	void aCommandPastItsTimeoutIsStoppedSoTheNextOneRuns() {
		// A 20-second sleep given a timeout of 500 must be marked timed out. The following echo
		// must still return its output.
		SystemCommandHelper slow = new SystemCommandHelper("sleep 20", 500);
		slow.runCommand();
		SystemCommandHelper next = new SystemCommandHelper("echo next", 5000);
		next.runCommand();

		assertTrue(slow.isTimedout());
		assertEquals("next", next.getStdout());
	}
}
