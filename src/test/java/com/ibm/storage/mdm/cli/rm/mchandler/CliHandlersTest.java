package com.ibm.storage.mdm.cli.rm.mchandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.storage.common.meta.client.MetaClass;
import com.ibm.storage.common.meta.client.MetaMethod;
import com.ibm.storage.common.meta.client.MetaParameter;
import com.ibm.storage.common.meta.client.MetaProcessException;
import com.ibm.storage.mdm.cli.rm.RmGlobal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The three CLI commands against server managers implemented here, the way the host runs them. */
class CliHandlersTest {

    private final List<Object[]> calls = new ArrayList<Object[]>();
    private Object answer;

    private Object server(Class<?>... ifaces) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), ifaces, (p, m, args) -> {
            calls.add(new Object[] { m.getName(), args });
            return answer;
        });
    }

    @BeforeEach
    void connect() {
        RmGlobal.setGlobal(new RmGlobal((UserMgrInterface) server(UserMgrInterface.class),
                (ESSMgrInterface) server(ESSMgrInterface.class), (SessionMgrInterface) server(SessionMgrInterface.class)));
    }

    private static MetaMethod command(String name, String... params) {
        MetaMethod mm = new MetaMethod(name);
        for (int i = 0; i < params.length; i += 2) {
            mm.addParam(new MetaParameter(params[i], params[i + 1]));
        }
        return mm;
    }

    @Test
    void mkuserAddsAnOperatorOfTheListedSessions() {
        answer = new RMCmdResult("IWNR4000I", "bob");
        MetaProcessException e = assertThrows(MetaProcessException.class, () -> new MkuserHandler().mkuser(
                command("mkuser", "name", "bob", "password", "pw", "authlevel", "operator", "sessions", "s1;;s2",
                        "allsessions", null), new MetaClass("RM_Mkuser")));
        assertFalse(e.isError());
        Object[] args = (Object[]) calls.get(0)[1];
        assertEquals("addUser", calls.get(0)[0]);
        assertEquals("pw", args[1]);
        assertArrayEquals(new String[] { "s1", "s2" }, ((SessionOperator) args[2]).getSessionsManaged());
    }

    @Test
    void mkuserRefusesAnUnknownAuthlevelBeforeTheServer() {
        MetaProcessException e = assertThrows(MetaProcessException.class, () -> new MkuserHandler().mkuser(
                command("mkuser", "name", "bob", "password", "pw", "authlevel", "Admin", "sessions", null,
                        "allsessions", null), new MetaClass("RM_Mkuser")));
        assertTrue(e.isError());
        assertTrue(calls.isEmpty());
    }

    @Test
    void mkdevicedumpTakesAnOnDemandDumpOfTheNamedEss() {
        answer = new CmdResult("IWNH1600I", "2105.12345");
        assertThrows(MetaProcessException.class, () -> new MkdevicedumpHandler().mkdevicedump(
                command("mkdevicedump", "device_id", "ess:box:2105.12345", "type", "ODD", "quiet", "yes"),
                new MetaClass("RM_Mkdevicedump")));
        assertEquals("createStateSave", calls.get(0)[0]);
        assertArrayEquals(new Object[] { "2105.12345", false }, (Object[]) calls.get(0)[1]);
    }

    @Test
    void mkdevicedumpRejectsAnXivAndABadId() {
        MetaClass mc = new MetaClass("RM_Mkdevicedump");
        assertTrue(assertThrows(MetaProcessException.class, () -> new MkdevicedumpHandler().mkdevicedump(
                command("mkdevicedump", "device_id", "XIV:BOX:7", "type", "odd", "quiet", "y"), mc)).isError());
        assertTrue(assertThrows(MetaProcessException.class, () -> new MkdevicedumpHandler().mkdevicedump(
                command("mkdevicedump", "device_id", "2105.12345", "type", "odd", "quiet", "y"), mc)).isError());
        assertTrue(calls.isEmpty());
    }

    @Test
    void runtaskRunsTheTaskSynchronously() {
        answer = new ScheduledTaskInfo(7, "IWNR5000I", new String[] { "7" });
        MetaProcessException e = assertThrows(MetaProcessException.class, () -> new RuntaskHandler().runtask(
                command("runtask", "id", "7", "synchronous", "T", "quiet", "yes"), new MetaClass("RM_Runtask")));
        assertFalse(e.isError());
        assertEquals("runTaskNow", calls.get(0)[0]);
        assertArrayEquals(new Object[] { 7, true }, (Object[]) calls.get(0)[1]);
    }

    @Test
    void runtaskReportsAFailedRunAndANonNumericId() {
        answer = new ScheduledTaskInfo(7, "IWNR5001E", new String[] { "7" });
        MetaClass mc = new MetaClass("RM_Runtask");
        assertTrue(assertThrows(MetaProcessException.class, () -> new RuntaskHandler().runtask(
                command("runtask", "id", "7", "synchronous", null, "quiet", "yes"), mc)).isError());
        calls.clear();
        assertTrue(assertThrows(MetaProcessException.class, () -> new RuntaskHandler().runtask(
                command("runtask", "id", "seven", "synchronous", null, "quiet", "yes"), mc)).isError());
        assertTrue(calls.isEmpty());
    }
}
