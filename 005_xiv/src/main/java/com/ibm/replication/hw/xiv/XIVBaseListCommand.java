/*
 * Base of commands whose reply is a list of rows. processResponse first checks that the reply
 * succeeded, then gives each return node, in reply order, to the subclass's parseXMLNode.
 */
package com.ibm.replication.hw.xiv;

import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.XMLCommand;
import com.ibm.replication.hw.xiv.io.Response;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * A list command: each element of the reply's return element is one row, turned into a T by
 * {@link #parseXMLNode(Node)}. Rows that throw {@link XIVBaseListNodeIgnoredException} are skipped.
 */
public abstract class XIVBaseListCommand<T> implements XMLCommand<Collection<T>> {

    private final String name;

    protected XIVBaseListCommand(String name) {
        this.name = name;
    }

    @Override
    public String getCLIName() {
        return name;
    }

    @Override
    public Collection<Option> getParameters() {
        // Gives a fresh empty list on each call, so list commands send no options unless a
        // subclass overrides this.
        return new ArrayList<Option>();
    }

    @Override
    public Collection<T> processResponse(Response response) throws XIVException {
        // A failed reply throws before any row is parsed.
        response.checkSuccess();
        Collection<T> rows = new ArrayList<T>();
        for (Node node : response.getReturnNodes()) {
            try {
                rows.add(parseXMLNode(node));
            } catch (XIVBaseListNodeIgnoredException e) {
                // The cause is logged, and parsing goes on with the next row.
                XIVLogger.info(this, "processResponse", "Row ignored: " + e.getCause());
            } catch (XIVException | RuntimeException e) {
                // Library and unchecked exceptions pass through unchanged. Any other checked
                // exception becomes a PARSE_ERROR command exception, which ends the whole list.
                throw e;
            } catch (Exception e) {
                throw new XIVCommandException("PARSE_ERROR", "Unable to parse " + node.getNodeName()
                    + " in the reply of " + name, e);
            }
        }
        return rows;
    }

    protected abstract T parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException, Exception;
}
