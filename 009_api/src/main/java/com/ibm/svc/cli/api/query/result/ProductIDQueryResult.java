/*
 * Holds the product id and platform reported by a query, and falls back to defaults when the
 * values are missing.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;

public class ProductIDQueryResult extends CliResult
{
	private static final String DEFAULT_PRODUCT_ID = "2145";
	
	private String productID = DEFAULT_PRODUCT_ID;
	private CLIEnvironment.Platform platform = CLIEnvironment.Platform.Unknown;
	
	public ProductIDQueryResult() {
		/*
		 * Intentionally left blank
		 */
	}
	
	public ProductIDQueryResult(String errorCode, String objectId, CLIEnvironment.Platform platform, String message) {
		super(errorCode, objectId, message);
		if(objectId != null && !"".equals(objectId)) {
			// A null or empty objectId keeps the default id.
			this.productID = objectId;
		}
		if(platform != null) {
			// A null platform leaves Platform.Unknown.
			this.platform = platform;
		}
	}
	
	public String getProductID() {
		return productID;
	}
	public CLIEnvironment.Platform getPlatform() {
		return platform;
	}
}
