package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;

/**
 * The result of an element catalog query or change: the entities found, and the results of the
 * single operations.
 */
public class ElementCatalogResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private Entity[] entities = new Entity[0];

    private ECResult[] ecResults = new ECResult[0];

    public ElementCatalogResult() {
        super();
    }

    public ElementCatalogResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /**
     * @return the entities found; the array is of the type they were handed in as (an Element[]
     *         for elements)
     */
    public Entity[] getEntities() {
        return entities;
    }

    public void setEntities(Entity[] entities) {
        this.entities = entities == null ? new Entity[0] : entities;
    }

    public ECResult[] getECresults() {
        return ecResults;
    }

    public void setECresults(ECResult[] ecResults) {
        this.ecResults = ecResults == null ? new ECResult[0] : ecResults;
    }

    /**
     * @return whether this result or one of the single results is an error
     */
    public boolean anyErrorMsgs() {
        if (isError()) {
            return true;
        }
        for (ECResult r : ecResults) {
            if (r != null && r.isError()) {
                return true;
            }
        }
        return false;
    }
}
