package com.ibm.storage.perfcollect.handlers;

import com.ibm.storage.mdm.cli.rm.RmGlobal;

import java.io.Console;
import java.text.MessageFormat;

/**
 * Reads a password from the user without echoing it.
 */
public class ConfigHandler {

    /**
     * @param prompt
     *          a MessageFormat pattern, {0} being the name
     * @return the password typed, or null at the end of the input
     */
    public String promptPasswordWithText(String prompt, String name) {
        String text = MessageFormat.format(prompt, name);
        Console console = System.console();
        if (console != null) {
            char[] password = console.readPassword("%s ", text);
            return password == null ? null : new String(password);
        }
        // no terminal (input piped in): read the line as it comes
        System.out.print(text + " ");
        System.out.flush();
        return RmGlobal.readLine();
    }
}
