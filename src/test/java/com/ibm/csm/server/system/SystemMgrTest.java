/*
 * Checks that setting a JVM option through SystemMgr, run as an internal principal, adds the
 * option as name=value on a new line of the JVM options file and keeps the line already there. The
 * manager's properties directory and JVM file path are pointed into a temporary folder before its
 * special properties map is built.
 */
package com.ibm.csm.server.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMPrincipal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemMgrTest {

    @Test
    void jvmOptionsIsUpdatedInTheServerFolder(@TempDir Path dir) throws Exception {
        Path jvmOptions = dir.resolve(SystemMgr.JVM_OPTIONS_FILE_NAME);
        Files.write(jvmOptions, Arrays.asList("-Xmx1024m"));
        SystemMgr mgr = new SystemMgr();
        mgr.PROPERTIES_DIRECTORY = Files.createDirectories(dir.resolve("properties")).toString();
        mgr.CSM_SERVER_JVM_FILE_NAME = jvmOptions.toString();
        mgr.buildSpecialPropertiesMap();

        Subject subject = new Subject();
        // An empty anonymous subclass of CSMPrincipal goes into the subject. Subject.doAs then
        // runs the call with that subject in force.
        subject.getPrincipals().add(new CSMPrincipal("csm", CSMPrincipal.INTERNAL, CSMPrincipal.BASIC) { });
        CmdResult result = Subject.doAs(subject, (PrivilegedExceptionAction<CmdResult>) () ->
            mgr.setServerProperty("-Dcom.ibm.csm.example", "true", SystemMgr.JVM_OPTIONS_FILE_NAME));

        assertEquals("IWNR4200I", result.getMsgKey());
        // The existing -Xmx line stays first, and the new option follows as
        // "-Dcom.ibm.csm.example=true".
        assertEquals(Arrays.asList("-Xmx1024m", "-Dcom.ibm.csm.example=true"), Files.readAllLines(jvmOptions));
    }
}
