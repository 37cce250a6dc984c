package com.ibm.csm.server.session.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.schedule.CommandScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.common.schedule.WaitForScheduledActionOption;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.license.TestLicence;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A scheduled task through the Java client: its actions must name a session that exists; on a
 * session (of the test's own licence) it is listed, runs its actions in turn and is removed.
 */
class ScheduleManagerTest {

    @Test
    void taskOnASessionRunsItsActions() throws Exception {
        int port = TestServer.start();
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        CSMClient admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
        TestLicence.install(FeatureLicense.FEATURE_BASIC);
        try {
            SessionMgrInterface tasks = admin.getSessionMgr();
            ScheduledTaskInfo refused = tasks.createTask("nightly", "flash each night", new TaskSchedule(24), false, 0, -1, -1,
                    new CommandScheduledActionOption("nightlyfc", "Flash"));
            assertEquals("IWNR2204E", refused.getMsgKey());
            assertTrue(tasks.getTasks().stream().noneMatch(t -> "nightly".equals(t.getName())));

            assertEquals("IWNR1021I", tasks.createSession("nightlyfc", "FC", null).getMsgKey());
            ScheduledTaskInfo task = tasks.createTask("nightly", "flash each night", new TaskSchedule(24), false, 0, -1, -1,
                    new WaitForScheduledActionOption("nightlyfc", "Defined", 1000), new CommandScheduledActionOption("nightlyfc", "Flash"));
            assertEquals("IWNR2200I", task.getMsgKey());
            assertEquals(1, tasks.getTask("nightlyfc").size());
            // the session is in its state at once; a session without copy sets can't be flashed
            List<String> ran = tasks.runTaskNow(task.getId(), true).getMessages().stream().map(CmdResult::getMsgKey)
                    .collect(Collectors.toList());
            assertTrue(ran.indexOf("IWNR2220I") >= 0 && ran.indexOf("IWNR2220I") < ran.indexOf("IWNR1031E"), ran::toString);
            // started from a date days past, it next runs at its first date to come, not at each date missed
            ScheduledTaskInfo started = tasks.startTask(task.getId(), new Date(System.currentTimeMillis() - 3 * 24 * 3600000L));
            assertTrue(started.getNextRun().after(new Date()), started::toString);
            assertEquals("IWNR2214I", tasks.removeTask(task.getId()).getMsgKey());
            assertEquals("IWNR1022I", tasks.destroySession("nightlyfc").getMsgKey());
        } finally {
            TestLicence.remove();
            admin.shutdown();
            System.clearProperty("csmclient.trustStore");
        }
    }
}
