package com.ibm.storage.ess.ni.resource;
public class NIEssAuthenticationPolicyImpl extends NIAuthenticationPolicyImpl implements com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy {
}
