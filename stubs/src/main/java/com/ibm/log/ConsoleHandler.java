// Stand-in for the ConsoleHandler class of the outside logging toolkit com.ibm.log: writes each
// event, formatted, to the standard output stream.
package com.ibm.log;

public class ConsoleHandler extends Handler {

    public void publish(java.util.logging.LogRecord record) {
        if (isLoggable(record)) {
            System.out.print(getFormatter().format(record));
            System.out.flush();
        }
    }

    public void flush() {
        System.out.flush();
    }

    public void close() {
        flush();
    }
}
