/*
 * Checks how ServiceHelper.buildResultMap turns command results into the map a REST answer is
 * built from. The map holds the message key and its translated text, a results list only when
 * steps were appended, and, for a token request, the token, the user and the expiry time in
 * milliseconds.
 */
package com.ibm.csm.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.TokenRequestResult;
import com.ibm.csm.common.security.CSMPrincipal;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceHelperResultTest {

    @Test
    void aCommandResultBecomesJsonWithItsStepsAndToken() throws Exception {
        // The one CmdResult appended below is the only step, which is why results must hold
        // exactly one entry.
        RMCmdResult result = new RMCmdResult("IWNR1000I", new String[] { "S1" });
        result.appendMsg(new CmdResult("IWNR1716E", "x@y"));
        Map<String, Object> map = ServiceHelper.buildResultMap(result, null);
        assertEquals("IWNR1000I", map.get("msg"));
        assertEquals(1, ((List<?>) map.get("results")).size());
        // no message bundle here: the text falls back to the key and inserts
        assertTrue(((String) map.get("msgTranslated")).startsWith("IWNR1000I"));

        // A plain CmdResult with nothing appended gives no results key at all, not an empty list.
        assertFalse(ServiceHelper.buildResultMap(new CmdResult("IWNR1000I"), null).containsKey("results"));

        Date now = new Date();
        // The token expires one second after it is issued, so expire_time_milliseconds must equal
        // now plus 1000; assertEquals compares against a boxed Long, so the map must hold a Long
        // rather than a Date or Integer.
        TokenRequestResult token = new TokenRequestResult("t0k", now, new Date(now.getTime() + 1000),
                new CSMPrincipal("admin"), "IWNR4005I", new String[] { "admin" });
        Map<String, Object> tokenMap = ServiceHelper.buildResultMap(token, null);
        assertEquals("t0k", tokenMap.get("token"));
        assertEquals("admin", tokenMap.get("user"));
        assertEquals(now.getTime() + 1000, tokenMap.get("expire_time_milliseconds"));
    }
}
