// Plain stand-in for the WtoMessage class of the z/OS Java toolkit (com.ibm.jzos), which runs only
// on z/OS: the text of a message for the operator console.
package com.ibm.jzos;

public class WtoMessage {

    private final String text;

    public WtoMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
