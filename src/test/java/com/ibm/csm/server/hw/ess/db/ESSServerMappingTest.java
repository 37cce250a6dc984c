/*
 * Sorts four mappings that differ only in their location and checks the order: the ESSNI and
 * host-pair locations come first, the ZOS ones after, and each group is ordered by name.
 */
package com.ibm.csm.server.hw.ess.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ESSServerMappingTest {

	private static ESSServerMapping mapping(String location) {
		return new ESSServerMapping("2107.75ABC01", location, new String[5], "IBM", null, false, false, false);
	}

	@Test
	void locationsOverTcpIpComeBeforeZosLocationsThenByName() {
		List<ESSServerMapping> mappings = new ArrayList<ESSServerMapping>(Arrays.asList(mapping("ZOS:SYS1"),
				mapping("hostB:hostC"), mapping("ESSNI:hmc1:"), mapping("ZOS:native")));

		Collections.sort(mappings);

		List<String> locations = new ArrayList<String>();
		for (ESSServerMapping m : mappings) {
			locations.add(m.getServerLocation());
		}
		// ZOS:SYS1 precedes ZOS:native, so names compare with upper case before lower case, as
		// String.compareTo does.
		assertEquals(Arrays.asList("ESSNI:hmc1:", "hostB:hostC", "ZOS:SYS1", "ZOS:native"), locations);
	}
}
