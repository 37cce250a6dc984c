/*
 * Holds the shared message Bundle for the Global bundle name.
 */
package com.ibm.svc.gui.msg;

import com.ibm.evo.msg.Bundles;

public class SVCBundles
{
	public static Bundles.Bundle          Global    = new Bundles.Bundle("com.ibm.svc.gui.msg.Global");
}
