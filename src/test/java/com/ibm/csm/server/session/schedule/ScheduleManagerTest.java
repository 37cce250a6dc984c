package com.ibm.csm.server.session.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.schedule.CommandScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.TestServer;

import org.junit.jupiter.api.Test;

/**
 * A scheduled task through the Java client: its actions must name a session that exists, and
 * without a licence none can be created, so the task is refused and not listed.
 */
class ScheduleManagerTest {

    @Test
    void taskForAnUnknownSessionIsRefusedAndNotListed() throws Exception {
        int port = TestServer.start();
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        CSMClient admin = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
        try {
            SessionMgrInterface tasks = admin.getSessionMgr();
            ScheduledTaskInfo task = tasks.createTask("nightly", "flash each night", new TaskSchedule(24), false, 0, -1, -1,
                    new CommandScheduledActionOption("jobs13", "Flash"));
            assertEquals("IWNR2204E", task.getMsgKey());
            assertTrue(tasks.getTasks().stream().noneMatch(t -> "nightly".equals(t.getName())));
        } finally {
            admin.shutdown();
            System.clearProperty("csmclient.trustStore");
        }
    }
}
