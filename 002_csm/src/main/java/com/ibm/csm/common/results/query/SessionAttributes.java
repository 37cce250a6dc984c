package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Element;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * Attributes of a session that depend on its hardware: the consistency group names and pools of
 * its roles.
 */
public class SessionAttributes extends EnumMap<SessionAttributes.Attribute, SessionAttributes.Value> {

    private static final long serialVersionUID = 1L;

    /** the attributes a session can have */
    public enum Attribute {
        h1CG, h1Pool, h2CG, h2Pool, hwCG
    }

    /**
     * The value of an attribute: a name, or an element (a pool) shown by its nickname. Its text is
     * null when there is no value.
     */
    public static class Value implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object value;

        public Value(String value) {
            this.value = value;
        }

        public Value(Element value) {
            this.value = value;
        }

        /**
         * @return the name, the nickname of the element, or null
         */
        @Override
        public String toString() {
            if (value instanceof Element) {
                return ((Element) value).getNickname();
            }
            return (String) value;
        }
    }

    public SessionAttributes() {
        super(Attribute.class);
    }
}
