/*
 * Reflects over GUIMsg's public fields and, for each string shaped as an IWNG message code, checks
 * that the GUI message bundle has text for it beginning with the code and a space. More than 50
 * codes must be found, so a pass that matched nothing cannot succeed.
 */
package com.ibm.storage.csm.gui.messages;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class GUIMsgBundleTest {

	@Test
	void everyGuiMessageCodeHasItsText() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle(GUIMsg.GUI_MSG_FILE);
		int codes = 0;
		for (Field f : GUIMsg.class.getFields()) {
			Object value = f.get(null);
			if (value instanceof String && ((String) value).matches("IWNG\\d{4}[IWE]")) {
				String key = (String) value;
				assertTrue(bundle.containsKey(key), key);
				assertTrue(bundle.getString(key).startsWith(key + " "), key);
				codes++;
			}
		}
		assertTrue(codes > 50);
	}
}
