// Stand-in for the BASE64Decoder class of an outside utility library (com.ibm.misc): decoding
// handed on to java.util.Base64.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /** The bytes of Base64 text; line breaks and other white space in it are left out. */
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64 text", e);
        }
    }
}
