package com.ibm.csm.server.openswap;

import java.util.Date;

import com.ibm.csm.common.results.CmdResult;

/**
 * The Metro Mirror copy under a HyperSwap session, which a swap or suspend also acts on.
 */
public interface IMetroMirrorDriver {

    CmdResult swap();

    CmdResult suspend(Date cmdTime);
}
