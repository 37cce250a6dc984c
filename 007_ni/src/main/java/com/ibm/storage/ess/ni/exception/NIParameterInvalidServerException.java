package com.ibm.storage.ess.ni.exception;

/**
 * A parameter of the request is not valid.
 */
public class NIParameterInvalidServerException extends NIServerException {
    private static final long serialVersionUID = 1L;

    private final Object parameter;

    /**
     * @param parameter the value that is not valid
     */
    public NIParameterInvalidServerException(int code, Object parameter, String message) {
        super(code, message);
        this.parameter = parameter;
    }

    public Object getParameter() {
        return parameter;
    }
}
