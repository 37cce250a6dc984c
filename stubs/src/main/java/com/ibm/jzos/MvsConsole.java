// Plain stand-in for the MvsConsole class of the z/OS Java toolkit (com.ibm.jzos), which runs only
// on z/OS: a message written to the operator console goes to the standard output stream instead.
package com.ibm.jzos;

public class MvsConsole {

    private MvsConsole() {
    }

    public static void wto(WtoMessage message) {
        System.out.println(message.getText());
    }
}
