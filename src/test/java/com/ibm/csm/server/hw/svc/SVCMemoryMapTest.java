/*
 * Checks SVCMemoryMap's static cluster index. putCluster fills it with a name, an id, a second id
 * or alias, and an element, and the getters resolve any of these back to the cluster. The index
 * lives in static state, so each test uses a cluster name of its own.
 */
package com.ibm.csm.server.hw.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.csm.common.Element;

import org.junit.jupiter.api.Test;

class SVCMemoryMapTest {

  @Test
  void resolvesAClusterByNameIdOrAlias() throws Exception {
    Element element = new Element("SVC:CLUSTER:memmap1");
    SVCMemoryMap.putCluster("memmap1", "0000020060C14F2E", "0000020060C14F2F", element);

    assertEquals("memmap1", SVCMemoryMap.getClusterNameByIDAlias("0000020060C14F2E"));
    // The second id given in lower case still resolves, so lookups ignore case.
    assertEquals("memmap1", SVCMemoryMap.getClusterNameByIDAlias("0000020060c14f2f"));
    assertEquals("memmap1", SVCMemoryMap.getClusterNameByIDAlias("memmap1"));
    assertEquals(element, SVCMemoryMap.getClusterElementByID("0000020060C14F2E"));
    assertThrows(ClusterNotFoundException.class, () -> SVCMemoryMap.getClusterNameByIDAlias("memmapUnknown"));
  }

  @Test
  void aPartnerSeenWithoutElementIsNotAnElementButKeepsOneSeenBefore() throws Exception {
    SVCMemoryMap.putCluster("memmap2", "00000200A0000002", null, null);
    assertThrows(ClusterNotFoundException.class, () -> SVCMemoryMap.getClusterElementByNameOrID("memmap2"));

    Element element = new Element("STORWIZE-V7000:CLUSTER:memmap2");
    // Once an element is stored, a later put with a null element keeps it, and the alias given in
    // that put resolves to the same element.
    SVCMemoryMap.putCluster("memmap2", "00000200A0000002", null, element);
    SVCMemoryMap.putCluster("memmap2", "00000200A0000002", "alias2", null);
    assertEquals(element, SVCMemoryMap.getClusterElementByNameOrID("alias2"));
  }
}
