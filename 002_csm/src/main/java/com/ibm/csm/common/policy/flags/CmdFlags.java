package com.ibm.csm.common.policy.flags;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options a command is run with: the command options, a parameter for some of them, the
 * consistency group name, the time stamp of the command and the soft-delete flag.
 */
public class CmdFlags implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private ArrayList<CmdFlagOption> cmdOptions = new ArrayList<CmdFlagOption>();
    private LinkedHashMap<CmdFlagOption, String> parameters = new LinkedHashMap<CmdFlagOption, String>();
    private String consistencyGroupName;
    private boolean useConsistencyGroup;
    private boolean issueToSecondary;
    private boolean softDelete;
    private String timestamp;

    public CmdFlags() {
    }

    public CmdFlags(CmdFlagOption[] options) {
        if (options != null) {
            for (CmdFlagOption option : options) {
                addCmdOption(option);
            }
        }
    }

    /** Adds an option once. */
    public void addCmdOption(CmdFlagOption option) {
        if (option != null && !cmdOptions.contains(option)) {
            cmdOptions.add(option);
        }
    }

    public void removeCmdOption(CmdFlagOption option) {
        cmdOptions.remove(option);
        parameters.remove(option);
    }

    /**
     * Makes each option that is no option of the class (one known by its name only, as built from
     * JSON) the class's constant of that name; one whose name is no constant is removed.
     */
    public void resolveOptions(Class<? extends CmdFlagOption> type) {
        for (CmdFlagOption option : getCmdOptions()) {
            if (!type.isInstance(option)) {
                boolean hasParameter = parameters.containsKey(option);
                String parameter = parameters.get(option);
                removeCmdOption(option);
                CmdFlagOption resolved = option == null ? null : CmdFlagOption.constant(type, option.getOptionName());
                addCmdOption(resolved);
                if (resolved != null && hasParameter) {
                    parameters.put(resolved, parameter);
                }
            }
        }
    }

    public boolean isOptionSet(CmdFlagOption option) {
        return cmdOptions.contains(option);
    }

    public CmdFlagOption[] getCmdOptions() {
        return cmdOptions.toArray(new CmdFlagOption[cmdOptions.size()]);
    }

    /** @return the hardware codes of the options that the hardware takes, in the order set */
    public int[] getHWCmdOptions() {
        List<Integer> codes = new ArrayList<Integer>();
        for (CmdFlagOption option : cmdOptions) {
            if (option.getHWOption() != CmdFlagOption.NO_HW_OPTION && !codes.contains(option.getHWOption())) {
                codes.add(option.getHWOption());
            }
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    /** Sets the option together with its parameter. */
    public void setOptionParameter(OptionParameter parameter) {
        addCmdOption(parameter.getOption());
        setOptionParameterOnly(parameter);
    }

    /** Sets the parameter of an option without setting the option itself. */
    public void setOptionParameterOnly(OptionParameter parameter) {
        parameters.put(parameter.getOption(), parameter.getParameter());
    }

    /** @return the parameter given with the option, or null */
    public String getOptionParameter(CmdFlagOption option) {
        return parameters.get(option);
    }

    public String getConsistencyGroupName() {
        return consistencyGroupName;
    }

    /** Sets the consistency group name; a name given means the group is used. */
    public void setConsistencyGroupName(String consistencyGroupName) {
        this.consistencyGroupName = consistencyGroupName;
        this.useConsistencyGroup = consistencyGroupName != null;
    }

    public boolean isUseConsistencyGroup() {
        return useConsistencyGroup;
    }

    public void setUseConsistencyGroup(boolean useConsistencyGroup) {
        this.useConsistencyGroup = useConsistencyGroup;
    }

    public boolean getIssueToSecondary() {
        return issueToSecondary;
    }

    public void setIssueToSecondary(boolean issueToSecondary) {
        this.issueToSecondary = issueToSecondary;
    }

    public boolean getSoftDelete() {
        return softDelete;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /** Stamps the flags with the current time. */
    public void setTimestamp() {
        this.timestamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }

    /** @return a copy whose option list and parameters can be changed without touching these */
    @Override
    @SuppressWarnings("unchecked")
    public CmdFlags clone() {
        try {
            CmdFlags copy = (CmdFlags) super.clone();
            copy.cmdOptions = (ArrayList<CmdFlagOption>) cmdOptions.clone();
            copy.parameters = (LinkedHashMap<CmdFlagOption, String>) parameters.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CmdFlags").append(cmdOptions);
        for (Map.Entry<CmdFlagOption, String> e : parameters.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
        }
        if (consistencyGroupName != null) {
            sb.append(" cg=").append(consistencyGroupName);
        }
        return sb.toString();
    }
}
