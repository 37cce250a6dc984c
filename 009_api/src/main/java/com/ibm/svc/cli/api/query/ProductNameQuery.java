/*
 * Runs lssystem after an echoed 'SYSTEM INFO' marker and picks a FlashSystem platform from the
 * product_name value. The first of four fixed substrings found in that value decides the platform.
 * If there is no match or no product_name key, the platform is Unknown.
 */
package com.ibm.svc.cli.api.query;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CLIEnvironment.Platform;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

public class ProductNameQuery extends AbstractQuery {
	
	private static final String NAME_FLASHSYSTEM_V9000 = "V9000";
	private static final String NAME_FLASHSYSTEM_V840 = "V840";
	private static final String NAME_FLASHSYSTEM_9100 = "9100";
	private static final String NAME_FLASHSYSTEM_9200 = "9200";
	
	private static final String COMMAND = 
			"echo 'SYSTEM INFO'; "
			+ "lssystem";
	
	@Override
	public String getCommandName() {
		return COMMAND;
	}

	@Override
	public String[] getCommandStrings(CLIEnvironment env) {
		return new String[] { 
				COMMAND +
				"; echo 'done'"
		};
	}

	@Override
	public CliResult parseResults(int returnCode, StringBuffer stdOut, StringBuffer stdErr) {
		final String product_name = "product_name";
		String output = stdOut.toString().trim();
		int index = output.indexOf(product_name);
		// This is computed before index is checked, but it is used only when the key was found.
		int end_index = output.indexOf('\n', index + product_name.length());
		String productName = null;
		Platform platform = Platform.Unknown;
		
		if (index >= 0) {
			// Covers a product_name line that is the last line of output and has no newline after
			// it.
			if (end_index < 0) {
				end_index = output.length();
			}
			// Takes the text after the key up to the line end and trims it, so "product_name
			// FlashSystem 9100" gives "FlashSystem 9100".
			productName = output.substring(index + product_name.length(), end_index);
			productName = productName.trim();
		}
		
		if (productName != null) {
			// The checks run in order and the first substring found wins. A name containing none
			// of them leaves the platform at Unknown.
			if (productName.contains(NAME_FLASHSYSTEM_V9000)) {
				platform = Platform.FLASHSYSTEM_V9000;
			} else if (productName.contains(NAME_FLASHSYSTEM_V840)) {
				platform = Platform.FLASHSYSTEM_V840;
			} else if (productName.contains(NAME_FLASHSYSTEM_9100)) {
				platform = Platform.FLASHSYSTEM_9100;
			} else if (productName.contains(NAME_FLASHSYSTEM_9200)) {
				platform = Platform.FLASHSYSTEM_9200;
			}
		} 
		
		// Reuses ProductIDQueryResult, so callers read the result the same way as the product ID
		// query's result.
		return new ProductIDQueryResult(stdErr.toString(), platform.getModel(), platform,
					output);
	}

}
