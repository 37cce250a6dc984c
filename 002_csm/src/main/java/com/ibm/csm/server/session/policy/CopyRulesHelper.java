package com.ibm.csm.server.session.policy;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds CopyRules policies by class name through reflection. The supported package is tried
 * first, then the prototype package.
 */
public class CopyRulesHelper {
	private final static String MOD = "CopyRulesHelper";
	private static final String RULES = "Rules";
	private static final String RULESCLASSPACKAGE = "com.ibm.csm.common.policy.rules.";
	private static final String PROTOTYPERULESCLASSPACKAGE = "com.ibm.csm.common.policy.rules.prototype.";

	public CopyRulesHelper() {
		super();
	}
	
	/**
	 * Retrieves a policy object for the specified CopyRules. Will check for licences
	 * 
	 * @param rulesName
	 * @return CopyRules Object or null if not loaded
	 */	
	public static CopyRules getCopyRules(String rulesName) {
		// The licence check is on by default.
		return getCopyRules(rulesName, true);
	}
	
	/**
	 * Retrieves a policy object for the specified CopyRules
	 */
	
	public static CopyRules getCopyRules(String rulesName, boolean checkForLicense) {
		final String METHOD = "getCopyRules";
		Log.entry(MOD, METHOD, rulesName);
		Constructor<CopyRules> constructor = null;
		CopyRules rules = null;
		Class<CopyRules> rulesClass = null;

		try {
			// The rules name "Sample" resolves to com.ibm.csm.common.policy.rules.SampleRules. If
			// that class is not found, com.ibm.csm.common.policy.rules.prototype.SampleRules is
			// tried.
			rulesClass = findCopyRulesClass(rulesName);
			constructor = rulesClass.getConstructor();
			rules = constructor.newInstance();
		} catch (Exception e) {
			Log.exception(MOD, METHOD+": unexpected EXCEPTION ignore", e);
		}
		
		// Consider whether this policy requires a license to be available.
		if (checkForLicense && rules!= null) {
			FeatureLicense flic = rules.getRequiredFeatureLicense();
			int minVersion = rules.getRequiredFeatureVersion();
			if (!LicenseChecker.licenseCheck(flic, minVersion)) {
				Log.trace(MOD, METHOD, "no license for these rules");
				rules = null;
			}
		}
		
		Log.exit(MOD, METHOD);
		return rules;
	}

	private static Class<CopyRules> findCopyRulesClass(String rulesName) throws ClassNotFoundException {
		Class<CopyRules> copyRulesClass = null;

		try {
			// The prototype package is consulted only when the supported class is not found. A
			// supported class always takes precedence.
			copyRulesClass = findSupportedCopyRulesClass(rulesName);	
		} catch (ClassNotFoundException e) {
			copyRulesClass = findPrototypeCopyRulesClass(rulesName);
		}

		return copyRulesClass;
	}

	@SuppressWarnings("unchecked")
	private static Class<CopyRules> findSupportedCopyRulesClass(String rulesName) throws ClassNotFoundException {
		return (Class<CopyRules>) Class.forName(RULESCLASSPACKAGE+
				rulesName+RULES);
	}

	@SuppressWarnings("unchecked")
	private static Class<CopyRules> findPrototypeCopyRulesClass(String rulesName) throws ClassNotFoundException {
		return (Class<CopyRules>) Class.forName(PROTOTYPERULESCLASSPACKAGE+
				rulesName+RULES);
	}

	/**
	 * Method to obtain a list of the Options a defined within the rules object.
	 * Options in the exclude list are kept only if the system property
	 * enabling them has been set.
	 * @param currentSessionOptions
	 * @param excludeList
	 * @return the filtered options
	 */
	public static Hashtable<String, Options> getFilteredRuleOptions(Hashtable<String, Options> currentSessionOptions, List<String> excludeList) {
		final String METHOD = "getRuleOptions";
		Hashtable<String, Options> filteredRules = new Hashtable<String, Options>();

		// Every entry is copied first and removed afterwards if it is excluded and not enabled.
		// Entries whose option or option name is null are always kept.
		for (String key : currentSessionOptions.keySet()) {
			Log.trace(MOD, METHOD, "checking session option " + key);
			Options option = currentSessionOptions.get(key);
			filteredRules.put(key, option);

			// Always return Options that have not specificially been excluded. If it
			//  has been excluded, then return it if specified.
			if (option!=null && option.getOptionsName()!=null) {

				for (String optionName : excludeList) {

					// If it is in our exclusive list, we need to see if it has been enabled by
					// property. If it has, leave it in the list.
					if (option.getOptionsName().equals(optionName)) {
						Log.trace(MOD,METHOD, "option was in the excludeList");
						// If this property has been explicitly enabled then set that option for the session
						if (option instanceof BinarySessionOption) {
							// The property name uses the option name with spaces replaced by
							// underscores. For example, "Hardware Reserves" becomes
							// csm.server.enable.option.Hardware_Reserves. Because the default is
							// false, an excluded option is dropped unless that property is set.
							boolean isOptionEnabledByProp = CSMConfiguration.get("csm.server.enable.option." + optionName.replace(' ', '_'), false);
							BinarySessionOption binOption = (BinarySessionOption)option;
							if(!isOptionEnabledByProp) {
								Log.trace(MOD, METHOD, "Option " + key + " has been ommitted from the session");
								filteredRules.remove(key);
							}  
						} else {   // enable/disable any non-binary options by property as well
							// Non-binary options follow the same property rule as binary ones.
							if (!CSMConfiguration.get("csm.server.enable.option." + optionName.replace(' ', '_'), false)) {
								Log.trace(MOD, METHOD, "Option " + key + " has been ommitted from the session");
								filteredRules.remove(key);
							}
	
						}
					}   // if option is in exclude list	
				} // for each optionName in the excludeList
			}
		} // For each option in the session
		return filteredRules;
	}

	/**
	 * This method is used to migrate an older options to a new option like EnableAutoRestartOption for zOS
	 */
	public static Hashtable<String, Options> migrateOptions(Hashtable<String, Options> currentSessionOptions) {
		final String METHOD = "migrateOptions";
		Hashtable<String, Options> newOptions = new Hashtable<String, Options>();

		// Returns a new table and leaves the input table unchanged. Entries other than the
		// migrated ones are copied by reference.
		for (String key : currentSessionOptions.keySet()) {
			Options option = currentSessionOptions.get(key);
			newOptions.put(key, option);

			if (option != null && option.getOptionsName()!=null) {
				// Replace an EnableAutoRestartOption without an option status by a new one built from its set value.
				if (option instanceof EnableAutoRestartOption && ((EnableAutoRestartOption)option).getOptionStatus()== null) {
					// The replacement is built from the set flag alone; nothing else of the old
					// object is passed on.
					EnableAutoRestartOption newEarOpt = new EnableAutoRestartOption(((EnableAutoRestartOption) option).isSet());
					newOptions.remove(key);
					newOptions.put(key, newEarOpt);
					Log.trace(MOD, METHOD, "Option " + key + " has been migrated");
				}
			}
		}
		return newOptions;
	}	
}
