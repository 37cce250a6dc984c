package com.ibm.replication.hw.xiv.commands;

/**
 * One element of a command's XML line.
 */
public abstract class Option {

    /**
     * @return the XML element this option adds to the command line
     */
    public abstract String toXML();

    /**
     * Escapes a value for an XML attribute, so a password or name cannot break the command line.
     */
    protected static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
