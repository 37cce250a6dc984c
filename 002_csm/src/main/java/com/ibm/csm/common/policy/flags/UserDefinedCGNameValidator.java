package com.ibm.csm.common.policy.flags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks a consistency group name that a user gives to a role pair. A name is valid when every
 * validation rule holds.
 */
public abstract class UserDefinedCGNameValidator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One rule a name must keep: a pattern and the message ID that describes it to the user.
     */
    public static class ValidationRule implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String msgKey;
        private final String[] inserts;
        private final Pattern pattern;

        public ValidationRule(String msgKey, String[] inserts, String regex) {
            this.msgKey = msgKey;
            this.inserts = inserts;
            this.pattern = Pattern.compile(regex);
        }

        public boolean isValid(String name) {
            return name != null && pattern.matcher(name).matches();
        }

        /** @return the rule for the client: its message, inserts and pattern */
        public Map<String, Object> getRule(Locale locale) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("msg", msgKey);
            map.put("inserts", inserts);
            map.put("regex", pattern.pattern());
            map.put("locale", locale == null ? null : locale.toString());
            return map;
        }
    }

    private final List<ValidationRule> rules = new ArrayList<ValidationRule>();

    protected void addRule(ValidationRule rule) {
        rules.add(rule);
    }

    public List<ValidationRule> getValidationRules() {
        return rules;
    }

    public boolean validateCGName(String name) {
        for (ValidationRule rule : rules) {
            if (!rule.isValid(name)) {
                return false;
            }
        }
        return true;
    }
}
