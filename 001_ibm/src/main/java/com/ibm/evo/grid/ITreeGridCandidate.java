package com.ibm.evo.grid;

import java.util.List;

/**
 * A bean that a lazy tree grid shows as a row that may have child rows.
 */
public interface ITreeGridCandidate {

  /**
   * @return the id of the bean among its siblings
   */
  String getResourceUniqueId();

  /**
   * @return the child rows, null or empty for none
   */
  List<? extends ITreeGridCandidate> getChildrenList();

  /**
   * Sets the children property, which tells the grid whether the row can be expanded.
   */
  void setChildren(boolean childrenExists);
}
