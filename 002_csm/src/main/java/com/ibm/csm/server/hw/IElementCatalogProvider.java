package com.ibm.csm.server.hw;

import com.ibm.csm.server.ec.ECMgr;

/**
 * A source of elements for the element catalog.
 */
public interface IElementCatalogProvider {

	public ECMgr getElementProvider();
}
