/*
 * Works out the platform by running one shell line that prints the SVC_PRODUCT_ID variable, then a
 * PRODUCTID marker line, then the lscurrentuser output. parseResults maps the text before the
 * marker to a Platform value.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CLIEnvironment.Platform;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

public class ProductIDQuery extends AbstractQuery {
	
	private static final String COMMAND = 
			"echo $SVC_PRODUCT_ID; "
			+ "echo 'PRODUCTID'; "
			+ "lscurrentuser";
	
	@Override
	public String getCommandName() {
		return COMMAND;
	}

	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		// Only the command sent to the CLI ends with "echo 'done'"; getCommandName returns the
		// text without it.
		return new String[] { 
				COMMAND +
				"; echo 'done'"
		};
	}

	private static final String PRODUCTID_2145 = "2145";
	private static final String PRODUCTID_2071 = "2071";
	private static final String PRODUCTID_2072 = "2072";
	private static final String PRODUCTID_2076 = "2076";
	private static final String PRODUCTID_2077 = "2077";
	private static final String PRODUCTID_2078 = "2078";

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		String output = stdOut.toString().trim();
		// If the marker is missing, productID stays null, matches none of the branches and ends as
		// Platform.Unknown.
		int index = output.indexOf("PRODUCTID");
		String productID = null;
		Platform platform = Platform.Unknown;
		
		if (index >= 0) {
			productID = output.substring(0, index);
			productID = productID.trim();
		}
		
		// An empty value before the marker picks SVC, unless the output holds the EFSSG1000I
		// identifier, which picks STORWIZE_V7000_Unified.
		if ("".equals(productID)) {
			if (output.toString().contains("EFSSG1000I")) {
				platform = Platform.STORWIZE_V7000_Unified;
			} else {
				platform = Platform.SVC;
			}
		} else if (PRODUCTID_2071.equals(productID)) {
			platform = Platform.STORWIZE_V3500;
		} else if (PRODUCTID_2072.equals(productID)) {
			platform = Platform.STORWIZE_V3700;
		} else if (PRODUCTID_2076.equals(productID)) {
			platform = Platform.STORWIZE_V7000;
		} else if (PRODUCTID_2077.equals(productID)) {
			platform = Platform.STORWIZE_V5000_2077;
		} else if (PRODUCTID_2078.equals(productID)) {
			platform = Platform.STORWIZE_V5000_2078;
		}  else if (PRODUCTID_2145.equals(productID)) {
			platform = Platform.SVC;
		} else {
			platform = Platform.Unknown;
		}
		// stdErr, the model taken from the chosen platform and the whole trimmed output all go
		// into the result.
		return new ProductIDQueryResult(stdErr.toString(), platform.getModel(), platform,
					output);
	}

}
