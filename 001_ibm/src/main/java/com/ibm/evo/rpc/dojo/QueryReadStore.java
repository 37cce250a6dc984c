package com.ibm.evo.rpc.dojo;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.annotations.SuppressClazz;

import java.util.List;

/**
 * One page of grid data in the form a dojo QueryReadStore reads: the items, the name of their
 * identifier property, the number of rows in all pages and the ids of all of them.
 */
@SuppressClazz
public class QueryReadStore extends JSONAble {

  private static final long serialVersionUID = 1L;

  @JSONSerializable
  private String identifier = "id";

  @JSONSerializable
  private final int numRows;

  @JSONSerializable
  private final List<?> items;

  @JSONSerializable
  private final Object[] ids;

  public QueryReadStore(List<?> items, int numRows, Object[] ids) {
    this.items = items;
    this.numRows = numRows;
    this.ids = ids;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public int getNumRows() {
    return numRows;
  }

  public List<?> getItems() {
    return items;
  }

  public Object[] getIds() {
    return ids;
  }
}
