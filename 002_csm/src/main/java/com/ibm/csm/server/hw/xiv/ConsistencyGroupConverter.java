/*
 * Maps XIV consistency groups from the replication library to the server's XIVConsistencyGroup,
 * tagging each one with the given system name; it works on one group or on a collection.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;

import java.util.ArrayList;
import java.util.Collection;

public class ConsistencyGroupConverter {

  public XIVConsistencyGroup convert(String systemName, ConsistencyGroup cg) {
    // A null group gives null.
    if (cg == null)
      return null;
    return new XIVConsistencyGroup(systemName, cg.getId(), cg.getName());
  }

  public Collection<XIVConsistencyGroup> convert(String systemName, Collection<ConsistencyGroup> cgs) {
    ArrayList<XIVConsistencyGroup> groups = new ArrayList<XIVConsistencyGroup>(cgs.size());
    // Keeps the input order and size; a null entry becomes a null entry.
    for (ConsistencyGroup cg : cgs)
      groups.add(convert(systemName, cg));
    return groups;
  }
}
