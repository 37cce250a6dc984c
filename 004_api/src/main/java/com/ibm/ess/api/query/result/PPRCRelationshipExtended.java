package com.ibm.ess.api.query.result;

/**
 * One PPRC relationship of an extended PPRC query, in the entry layout of APPRCRelationship.
 */
public class PPRCRelationshipExtended extends APPRCRelationship {

  private static final long serialVersionUID = 1L;

  public PPRCRelationshipExtended(byte[] data) {
    super(data);
  }
}
