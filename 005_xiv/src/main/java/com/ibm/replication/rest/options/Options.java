package com.ibm.replication.rest.options; public abstract class Options { public abstract com.ibm.csm.common.options.Options build(); }
