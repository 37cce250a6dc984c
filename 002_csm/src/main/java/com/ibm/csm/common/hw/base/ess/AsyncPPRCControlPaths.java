package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.common.hw.base.PathBuildException;

/**
 * The control paths of a Global Mirror session: the paths from the master LSS to the LSSs of the
 * subordinate boxes.
 */
public class AsyncPPRCControlPaths implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ESSPathIdentification> controlPaths = new ArrayList<ESSPathIdentification>();

    public void addControlPath(ESSPathIdentification path) {
        controlPaths.add(new ESSPathIdentification(path));
    }

    /**
     * Copies of the control paths in the order they were added.
     *
     * @throws PathBuildException if a path cannot be rebuilt
     */
    public ESSPathIdentification[] getAllControlPathsAsPaths() throws PathBuildException {
        ESSPathIdentification[] paths = new ESSPathIdentification[controlPaths.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new ESSPathIdentification(controlPaths.get(i));
        }
        return paths;
    }
}
