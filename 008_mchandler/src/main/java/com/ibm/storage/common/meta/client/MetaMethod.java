package com.ibm.storage.common.meta.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A CLI command as the host parsed it: its name and its parameters.
 */
public class MetaMethod {

    private final String name;
    private final List<MetaParameter> params = new ArrayList<MetaParameter>();

    public MetaMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addParam(MetaParameter param) {
        params.add(param);
    }

    /**
     * @return the parameter of that name, or null when the command has none
     */
    public MetaParameter getParamByName(String paramName) {
        for (MetaParameter p : params) {
            if (p.getName().equals(paramName)) {
                return p;
            }
        }
        return null;
    }
}
