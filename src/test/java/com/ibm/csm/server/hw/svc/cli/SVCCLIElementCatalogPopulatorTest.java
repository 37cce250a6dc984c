/*
 * Checks that SVCCLIElementCatalogPopulator turns CLI query results into catalogue elements. A
 * volume's id parses back to its system name and number, the volume hangs under its IO group and
 * the cluster, and its capacity lands in SVCMemoryMap. Client answers the queries from fixed
 * results. The same ioGroups map goes to both retrieve calls, with the IO groups retrieved first.
 */
package com.ibm.csm.server.hw.svc.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.svc.SVCDeviceParameters;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.config.IOGroup;
import com.ibm.svc.cli.api.config.VDisk;
import com.ibm.svc.cli.api.query.IOGroupQuery;
import com.ibm.svc.cli.api.query.result.IOGroupQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SVCCLIElementCatalogPopulatorTest {

  /** A client whose cluster answers the IO group and volume queries from memory. */
  static class Client extends SVCCLIHardwareClient {
    Client() throws Exception {
      super();
    }

    /**
     * No CLI connection is made; commands are answered by executeCommand below.
     */
    @Override
    protected CLI getCLI(SVCDeviceParameters info) {
      return null;
    }

    @Override
    public CliResult executeCommand(CliCommand command, Class<? extends CliResult> rcls) {
      // An IO group query gets one group, id 0, named io_grp0. Any other command gets one volume,
      // id 12, in that group, with capacity 2147483648.
      if (command instanceof IOGroupQuery) {
        return new IOGroupQueryResult(Arrays.asList(new IOGroup(map("id", "0", "name", "io_grp0"))));
      }
      return new VDiskQueryResult(Arrays.asList(
          new VDisk(map("id", "12", "name", "db_log", "io_group_id", "0", "io_group_name", "io_grp0", "capacity", "2147483648"))));
    }
  }

  /**
   * Pairs up alternating keys and values; an odd count fails with ArrayIndexOutOfBoundsException
   * at the last key.
   */
  static Map<String, String> map(String... keysAndValues) {
    Map<String, String> m = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      m.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return m;
  }

  @Test
  void volumeElementsCarryIdsThatTheDriversParseAndTheirSizes() throws Exception {
    Client client = new Client();
    // The box manager's id is the cluster element id that each volume is expected to carry as its
    // super parent.
    SVCCLIElementCatalogPopulator populator = new SVCCLIElementCatalogPopulator(new BoxManager("STORWIZE-V7000:CLUSTER:popc1", null));
    SVCCluster cluster = new SVCCluster("2076-124", "popc1", "0000020060C14F2E", null);
    Map<String, SVCIOGroup> ioGroups = new HashMap<String, SVCIOGroup>();

    List<Element> groups = populator.retrieveIOGroupElements(client, null, cluster, ioGroups);
    List<Element> volumes = populator.retrieveVolumeElements(client, null, cluster, ioGroups);

    Element volume = volumes.get(0);
    SVCVolumeIdentification id = new SVCVolumeIdentification(volume.getElementID());
    assertEquals("popc1", id.getSystemName());
    assertEquals(12, id.getDeviceID());
    assertEquals("STORWIZE-V7000:CLUSTER:popc1", volume.getSuperParentID());
    assertEquals(groups.get(0).getElementID(), volume.getParentID());
    // The capacity string from the volume result is recorded as a Long under the volume's element
    // id.
    assertEquals(Long.valueOf(2147483648L), SVCMemoryMap.getVolumeSize(volume.getElementID()));
  }
}
