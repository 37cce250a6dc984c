/*
 * Builds an HttpServletRequest from a dynamic proxy that answers four calls for a POST form body
 * and null for every other call. It wraps the request in CSMHttpServletRequestWrapper and checks
 * both that a form parameter with a non-ASCII character decodes and that the whole body can still
 * be read afterwards.
 */
package com.ibm.storage.csm.gui.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class CSMHttpServletRequestWrapperTest {

    /** The POST body, read once in the constructor, is replayed byte for byte as values 0..255. */
    @Test
    void replaysPostBodyWithHighBytes() throws Exception {
        // Both ends use the default charset, so the check holds whatever that charset is; under
        // UTF-8 the é takes two bytes, each above 127.
        byte[] body = "name=caf\u00e9".getBytes(Charset.defaultCharset());
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Serves the array's bytes one at a time, with isFinished turning true once they are used
        // up.
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMethod": return "POST";
                        case "getContentLength": return body.length;
                        case "getContentType": return "application/x-www-form-urlencoded";
                        case "getInputStream": return stream;
                        default: return null;
                    }
                });

        CSMHttpServletRequestWrapper wrapper = new CSMHttpServletRequestWrapper(request);
        // The parameter is read before the stream, so the wrapper must have kept the body bytes
        // rather than used them up.
        assertEquals("caf\u00e9", wrapper.getParameter("name"));

        ServletInputStream replay = wrapper.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // read must return each byte as 0..255 and -1 only at the end; a sign-extended high byte
        // would be negative, stop the loop early and cut the copy short.
        for (int b; (b = replay.read()) >= 0;) {
            out.write(b);
        }
        assertEquals(new String(body, Charset.defaultCharset()), out.toString(Charset.defaultCharset().name()));
    }
}
