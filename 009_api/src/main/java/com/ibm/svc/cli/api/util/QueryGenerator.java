/*
 * Builds a single shell command line to run on the target platform. It adds the platform prefix if
 * there is one, then the query with its -delim option, then an optional second query, and always
 * ends with an echo 'done' command. compile returns the text as a one-element array.
 */
package com.ibm.svc.cli.api.util;

import com.ibm.svc.cli.api.CLIEnvironment;

public class QueryGenerator {

    private String commandText;

    public QueryGenerator(CLIEnvironment env, String query) {
        StringBuilder command = new StringBuilder();
        // The prefix and a space are added only when the prefix is non-empty. Example: prefix "p",
        // query "q" and delimiter ":" give "p q -delim :; echo 'done'".
        if (!"".equals(env.getPlatform().getPrefix()))
            command.append(env.getPlatform().getPrefix()).append(" ");

        command.append(query);
        
        command.append(" -delim ").append(env.getPlatform().getDelimiter());
        
        command.append("; echo 'done'");
        this.commandText = command.toString();
    }

    public QueryGenerator(CLIEnvironment env, String query, String queryAfterDelim) {
        this(env, query, queryAfterDelim, true);
    }

    public QueryGenerator(CLIEnvironment env, String query, String extraQuery, boolean afterDelim) {
        StringBuilder command = new StringBuilder();
        if (!"".equals(env.getPlatform().getPrefix()))
            command.append(env.getPlatform().getPrefix()).append(" ");

        command.append(query);
        command.append(" -delim ").append(env.getPlatform().getDelimiter());
        // If true, extraQuery is added as further arguments after the delimiter, and then the
        // server clock is echoed on a "server_date|" line; one platform needs a wrapped clock
        // command. If false, extraQuery runs as a separate command with its own -delim.
        if (afterDelim) {
            command.append(" ").append(extraQuery);
            if (env.getPlatform() == CLIEnvironment.Platform.STORWIZE_V7000_Unified){
                command.append("; echo 'server_date|'$(cli tbcmd svcwrapper svqueryclock)");
            }else{
                command.append("; echo 'server_date|'$(svqueryclock)");
            }
        } else {
            command.append("; ").append(extraQuery);
            command.append(" -delim ").append(env.getPlatform().getDelimiter());
        }
        
        command.append("; echo 'done'");

        this.commandText = command.toString();
    }

    public String[] compile(){
        return new String[]{commandText}; 
    }

}
