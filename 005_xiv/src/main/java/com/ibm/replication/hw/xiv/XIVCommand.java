/*
 * Builds commands that have a fixed name and a reply that only needs checking. withArguments makes
 * an anonymous subclass whose options are name/value pairs taken from a flat array, plus a
 * confirmation option when one is asked for.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;
import com.ibm.replication.hw.xiv.commands.XMLCommand;
import com.ibm.replication.hw.xiv.io.Response;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A command whose reply carries no data: it gives {@link RemoteMirroringService#CMD_SUCCESS}
 * or throws the failure the device reports.
 */
public class XIVCommand implements XMLCommand<String> {

    private final String name;

    public XIVCommand(String name) {
        this.name = name;
    }

    @Override
    public String getCLIName() {
        return name;
    }

    @Override
    public Collection<Option> getParameters() {
        return new ArrayList<Option>();
    }

    @Override
    public String processResponse(Response response) throws XIVException {
        // Throws the device's failure; on success it gives the shared success constant.
        response.checkSuccess();
        return RemoteMirroringService.CMD_SUCCESS;
    }

    /**
     * A command of name=value arguments, all of which must be given, optionally confirmed.
     */
    public static XIVCommand withArguments(String name, final boolean confirm, final String... namesAndValues) {
        // Only values, at the odd indexes, are checked, not names. For ("vol", "v1", "size", null)
        // the message is "size must not be null or empty".
        for (int i = 1; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i] == null || namesAndValues[i].isEmpty()) {
                throw new IllegalArgumentException(namesAndValues[i - 1] + " must not be null or empty");
            }
        }
        // The subclass keeps processResponse and rebuilds its options from the captured array on
        // each call.
        return new XIVCommand(name) {
            @Override
            public Collection<Option> getParameters() {
                Collection<Option> parameters = new ArrayList<Option>();
                for (int i = 0; i < namesAndValues.length; i += 2) {
                    parameters.add(new NameValueArgument(namesAndValues[i], namesAndValues[i + 1]));
                }
                if (confirm) {
                    // The confirmation option always comes last, after all the pairs.
                    parameters.add(StandardOptions.confirmationOption());
                }
                return parameters;
            }
        };
    }
}
