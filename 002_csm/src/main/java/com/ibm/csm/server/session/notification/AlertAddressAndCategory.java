package com.ibm.csm.server.session.notification;

/**
 * Simple class to group the address and category together for sending to 
 * the email manager.
 */
public class AlertAddressAndCategory {
    private String address  = null;
    /**
     * The constructor always sets this field, so the -1 initializer is never seen by callers.
     */
    private int    category = -1;

    /**
     * Create an alert address group that the email manager can use to generate and 
     * Send the correct emails.
     * 
     * @param address the alert address
     * @param category the alert category flags
     */
    public AlertAddressAndCategory(String address, int category){
        this.address = address;
        this.category = category;
    }

    /**
     * @return the address
     */
    public String getAddress(){
        return address;
    }

    /**
     * @return the category
     */
    public int getCategory(){
        return category;
    }
}
