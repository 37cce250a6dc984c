package com.ibm.storage.ess.ni.security.common;
public class NIPasswordRules  {
}
