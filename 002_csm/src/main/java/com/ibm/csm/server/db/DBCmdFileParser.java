/*
 * Splits a reader's SQL script into SqlStatement objects, one per statement, with the ending
 * semicolon removed. Lines are trimmed and joined with single spaces until one ends with a
 * semicolon. Blank lines and lines whose trimmed text starts with -- are skipped.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.log.RMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file of SQL commands: statements end with a semicolon, lines starting with -- are
 * comments.
 */
public final class DBCmdFileParser {

    private DBCmdFileParser() {
    }

    /**
     * @return the file's statements, or null when the file cannot be read
     */
    public static SqlStatement[] parseCmdFile(Reader reader) {
        List<SqlStatement> statements = new ArrayList<SqlStatement>();
        StringBuilder current = new StringBuilder();
        try (BufferedReader in = new BufferedReader(reader)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // The lines CREATE TABLE T ( and ID INT); become CREATE TABLE T ( ID INT). Only
                // the end of a line is checked, so a semicolon in the middle of a line does not
                // split a statement, and -- after code on a line is kept as text.
                current.append(current.length() == 0 ? "" : " ").append(trimmed);
                if (trimmed.endsWith(";")) {
                    add(statements, current);
                }
            }
            // Text left after the last semicolon still becomes a statement; add ignores an empty
            // buffer.
            add(statements, current);
        } catch (IOException e) {
            RMLog.log.exception(DBCmdFileParser.class.getName(), "parseCmdFile", e);
            return null;
        }
        return statements.toArray(new SqlStatement[statements.size()]);
    }

    private static void add(List<SqlStatement> statements, StringBuilder current) {
        String sql = current.toString().trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (!sql.isEmpty()) {
            statements.add(new SqlStatement(sql, null));
        }
        current.setLength(0);
    }
}
