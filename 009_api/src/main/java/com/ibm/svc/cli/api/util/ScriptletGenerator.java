/*
 * Builds bash scriptlets from a MessageFormat pattern. The constructor seeds the pattern with the
 * platform prefix and base command. Each addParameter call appends escaped flags and numbered
 * placeholders, and stores the escaped values in order: an array for several values, a string for
 * one. compile formats one command wrapped in an echo of "0| output| rc=status", or, when an array
 * value exists, splits its elements into batches of maxCommands. Each batch declares bash arrays
 * and loops over them. All addParameter calls must come before compile.
 */
package com.ibm.svc.cli.api.util;

import com.ibm.svc.cli.api.CLIEnvironment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class ScriptletGenerator {
    public static final int DEFAULT_MAX_COMMANDS = 5;

    /**
     * Taken from a system property; unparsable input becomes 5 and anything below 1 becomes 1.
     */
    private int maxCommands = DEFAULT_MAX_COMMANDS;
    private StringBuffer commandFormat = new StringBuffer();
    private ArrayList commandParameters = new ArrayList();
    /**
     * Letter for the next bash array. compile resets it to 'A' after each batch, so each batch's
     * first array is A, which the loop bound reads.
     */
    private char currentVariableName = 'A';
    private final CLIEnvironment env;

    public ScriptletGenerator(CLIEnvironment env, String baseCommandFormat) {
        if (env != null) {
            this.env = env;
        }
        else {
            this.env = new CLIEnvironment();
        }
        if (!"".equals(this.env.getPlatform().getPrefix()))
            commandFormat.append(this.env.getPlatform().getPrefix()).append(" ");
        
        commandFormat.append(baseCommandFormat);
        boolean error = false;
        try {
            maxCommands = Integer.parseInt(System.getProperty("com.ibm.svc.cli.api.MaxCommandsPerBatch", Integer.toString(DEFAULT_MAX_COMMANDS)));
        }
        catch (Throwable t) {
            error = true;
        }
        finally {
            if (error) {
                maxCommands = DEFAULT_MAX_COMMANDS;
            }
            if (maxCommands < 1) {
                maxCommands = 1;
            }
        }
    }

    /**
     * Only the first array found counts. For example, parameters "x", [a,b,c] and [d,e] give 3,
     * and compile then slices every array by that count.
     */
    private int getTotalCommandCount() {
        // The length of the first array parameter determines the command count.
        for (Iterator it = commandParameters.iterator(); it.hasNext();) {
            Object param = it.next();
            if (param == null) {
                continue;
            }

            Class clazz = param.getClass();
            if (clazz.isArray()) {
                return ((Object[]) param).length;
            }
        }

        return 1;
    }

    private String nextVariableName() {
        // Returns the current letter, then advances. After 'Z' it jumps to 'a', skipping the
        // characters in between.
        char newVariableName = currentVariableName++;
        if ((currentVariableName > 'Z') && (currentVariableName < 'a')) {
            currentVariableName = 'a';
        }
        return "" + newVariableName;
    }

    protected String fixWhiteSpace(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            // Letters, digits and the listed characters pass through unchanged, a newline becomes
            // a quoted newline, and anything else is backslash-escaped. For example, "a b;c"
            // becomes "a\ b\;c".
            if (Character.isLetterOrDigit(c) || "-_.,:/@%+=".indexOf(c) >= 0) {
                escaped.append(c);
            }
            else if (c == '\n') {
                escaped.append("'\n'");
            }
            else {
                escaped.append('\\').append(c);
            }
        }
        return escaped.toString();
    }

    protected String[] fixWhiteSpace(Object[] values) {
        ArrayList<String> fixedValues = new ArrayList<String>();
        // Null entries are dropped, so the result can be shorter than the input, or empty.
        for (Object obj : values) {
            if (obj == null) {
                continue;
            }

            fixedValues.add(fixWhiteSpace(obj.toString()));
        }

        return fixedValues.toArray(new String[0]);
    }

    /**
     * Example: values x, y, z with start 0, end 2 and letter A give "A=(x y)\n". end is exclusive.
     */
    private VariableDeclaration createVariableDeclaration(Object[] values, int start, int end) {
        String variableName = nextVariableName();
        StringBuffer declaration = new StringBuffer(variableName);
        declaration.append("=(");
        for (int i = start; i < end; ++i) {
            if (i != start) {
                declaration.append(" ");
            }
            declaration.append(values[i]);
        }
        declaration.append(")\n");
        return new VariableDeclaration(variableName, declaration.toString());
    }

    public void addParameter(Object[] values) {
        if (values == null) {
            return;
        }

        String[] fixedValues = fixWhiteSpace(values);
        if (fixedValues.length > 0) {
            // The placeholder index is the list size before the add, so it matches the value's
            // position. If every value is null, nothing is added.
            commandFormat.append(" ").append("{").append(commandParameters.size()).append("}");
        }

        if (fixedValues.length > 1) {
            commandParameters.add(fixedValues);
        }
        else if (fixedValues.length == 1) {
            // A single value is stored as a plain string, so it does not drive batching.
            commandParameters.add(fixedValues[0]);
        }
    }

    public void addParameter(String param, Object[] values) {
        if ((values == null) || (param == null)) {
            return;
        }

        String[] fixedValues = fixWhiteSpace(values);
        if (fixedValues.length > 0) {
            commandFormat.append(" ").append(fixWhiteSpace(param));
            commandFormat.append(" {").append(commandParameters.size()).append("}");
        }

        if (fixedValues.length > 1) {
            commandParameters.add(fixedValues);
        }
        else if (fixedValues.length == 1) {
            commandParameters.add(fixedValues[0]);
        }
    }

    public void addParameter(String param, Object value) {
        if ((value == null) || (param == null)) {
            return;
        }

        commandFormat.append(" ").append(fixWhiteSpace(param));
        commandFormat.append(" {").append(commandParameters.size()).append("}");
        commandParameters.add(fixWhiteSpace(value.toString()));
    }

    public void addParameter(String param) {
        if (param == null) {
            return;
        }
        // A bare flag with no placeholder and no stored value.
        commandFormat.append(" ").append(fixWhiteSpace(param));
    }

    ArrayList getCommandParameters() {
        return commandParameters;
    }

    String getCommandFormat() {
        return commandFormat.toString();
    }

    public String[] compile() {
        // How many commands are we supposed to run?
        int totalCommandCount = getTotalCommandCount();
        // A count of 1 means there is no multi-value parameter, so the single-command path below
        // is used.
        if (totalCommandCount > 1) {
            // Create enough scripts to run them all.

            // Need to run maxCommands at a time.
            int scriptsRequired = (totalCommandCount / maxCommands) + ((totalCommandCount % maxCommands) > 0 ? 1 : 0);

            // Create a scriptlet to run each group of commands.
            String[] scriptlets = new String[scriptsRequired];
            // Ceiling division decides the batches: 12 commands with a batch size of 5 give 2 + 1
            // = 3 scriptlets.
            for (int script = 0; script < scriptsRequired; ++script) {
                // Build up the script.

                StringBuffer scriptlet = new StringBuffer();
                ArrayList variableDefinitions = new ArrayList();
                ArrayList values = new ArrayList();
                for (Iterator it = commandParameters.iterator(); it.hasNext();) {
                    Object parm = it.next();
                    if (parm.getClass().isArray()) {

                        // Get ending value, taking into account that we can have small runs at the end.
                        int endValue = (script + 1) * maxCommands;
                        if (endValue > totalCommandCount) {
                            endValue = totalCommandCount;
                        }

                        // Get starting value.
                        int startValue = (script * maxCommands);

                        VariableDeclaration declaration = createVariableDeclaration((Object[]) parm, startValue, endValue);
                        variableDefinitions.add(declaration);
                        scriptlet.append(declaration.getDeclaration());
                        // The array placeholder becomes a quoted bash reference to this batch's
                        // element at index jj.
                        values.add("\"${" + declaration.getName() + "[jj]}\"");
                    }
                    else {
                        values.add(parm);
                    }
                }
                // jj indexes the batch arrays, and ii carries the overall command index starting
                // at script*maxCommands. Loop length comes from A, the first array declared.
                scriptlet.append("for ((jj=0, ii=").append(script * maxCommands).append("; jj < ${#A[@]}; jj++, ii++))")
                        .append("\n");
                scriptlet.append("do").append("\n");
                // Placeholders are filled from values, which follow commandParameters order.
                String formattedCommand = MessageFormat.format(commandFormat.toString(), values.toArray(new Object[0]));
                // Each loop pass prints one line: the overall index, the command output, and its
                // exit status.
                scriptlet.append("echo \"$ii").append("|").append(" $(").append(formattedCommand).append(")").append("|")
                        .append(" rc=$?\"\n");
                scriptlet.append("done\n");

                scriptlets[script] = scriptlet.toString();

                currentVariableName = 'A';
            }

            return scriptlets;
        }
        else {
            // Placeholders are filled straight from the stored values, and the output is tagged
            // with index 0.
            String formattedCommand = MessageFormat.format(commandFormat.toString(),
                    commandParameters.toArray(new Object[0]));
            formattedCommand = "echo \"0| $(" + formattedCommand + ")" + "|"
                    + " rc=$?\"\n";
            return new String[] { formattedCommand };
        }
    }

    /**
     * Pairs a bash array name with the text that declares it.
     */
    private static class VariableDeclaration {
        private String name = null;
        private String declaration = null;

        public VariableDeclaration(String name, String declaration) {
            this.name = name;
            this.declaration = declaration;
        }

        public String getDeclaration() {
            return declaration;
        }

        public String getName() {
            return name;
        }
    }
}
