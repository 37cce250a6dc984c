/*
 * Runs config_get and collects its reply into a Configuration. It takes no arguments;
 * processResponse first checks the response for success, then maps the name of each returned row
 * to its value.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.XMLCommand;
import com.ibm.replication.hw.xiv.io.Response;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * config_get: the reply rows are {@code <config_parameter><name value=".."/><value value=".."/></config_parameter>}.
 */
public class ConfigGetCommand implements XMLCommand<Configuration> {

    private static final String NAME = "config_get";

    @Override
    public String getCLIName() {
        return NAME;
    }

    @Override
    public Collection<Option> getParameters() {
        return new ArrayList<Option>();
    }

    @Override
    public Configuration processResponse(Response response) throws XIVException {
        // Runs before parsing so reply rows are only read once the response has passed
        // checkSuccess.
        response.checkSuccess();
        ParseUtils pu = new ParseUtils();
        Map<String, String> parameters = new HashMap<String, String>();
        for (Node node : response.getReturnNodes()) {
            String name = pu.getElementTagValue(node, "name", "value");
            // Rows with no name are skipped, and a name that repeats keeps the value of its last
            // row.
            if (name != null) {
                parameters.put(name, pu.getElementTagValue(node, "value", "value"));
            }
        }
        return new Configuration(parameters);
    }
}
