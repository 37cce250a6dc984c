package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.tools.Logger;

/**
 * Process-wide singleton around the native pipeCCW call. It also holds the JVM-wide switch that
 * says whether z/OS functions may be used.
 */
public class ZOSCCWPipeWrapper implements IZOSCCWPipeWrapper {
    private static ZOSCCWPipeWrapper instance;

    /**
     * Holds the loaded flag and is the monitor for the load, so loadLibrary runs at most once per
     * class loader.
     */
    private static final ZOSLibraryLoadedLock loadLibraryLock = new ZOSLibraryLoadedLock();

    /**
     * Whether z/OS functions should be used; cleared when the native library cannot be used.
     */
    private static boolean             useZOSGlobally            = true;

    /**
     * Provided by the ANTKCCWP library loaded in the static initializer. Calling it before a
     * successful load throws UnsatisfiedLinkError.
     */
    private native int pipeCCW(int zCommand, int BufLen, byte[] zBuf);


    /**
     * Loads the native ANTKCCWP library matching the JVM data model.
     */
    static {
        Logger.entry(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "entry");
        try {
            synchronized (loadLibraryLock) {
                if(!loadLibraryLock.isLibraryLoaded()) {
                    Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "before Loading ANTKCCWP");

                    // A 64-bit JVM needs ANTKCCWP64. Any other data model gets the 31-bit
                    // ANTKCCWP.
                    if (ZOSCCWPipeWrapper.is64BitMode()) {
                        System.loadLibrary("ANTKCCWP64");
                    } else {
                        System.loadLibrary("ANTKCCWP");
                    }
                    // Set only after loadLibrary returns normally. A failed load leaves the flag
                    // false.
                    loadLibraryLock.setLibraryLoad(true);
                    Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "Loaded ANTKCCWP successfully");
                }
            }
        } catch (UnsatisfiedLinkError e) {
            Logger.exception(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", e);
            if(e.getMessage().matches(".*already loaded in another classloader.*")) {
                Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "Can recover from exception");

            } else {
                //We will only not use zOS if the exception we catch is not what we expect. 
                //The expected exception indicates that the library is already loaded in a different class loader and then we can continue using the method wrapper below.  
                setUseZOSGlobally(false);
            }
            // Logged for both the recoverable and the disabling case.
            Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "ERROR Loading ANTKCCWP");

        }
        Logger.exit(ZOSCCWPipeWrapper.class.getSimpleName(), "<static-init>", "exit");
    }

    private ZOSCCWPipeWrapper() {
    }

    protected void init() {
        ZOSInitRoutine.getInitRoutine(this);
    }

    /**
     * Sends a command through the native pipe, tracing the buffer before and after.
     *
     * @return the native return value, -1 if the native method is missing, -3 on any other error
     */
    @Override
    public int sendzOSCommand(int zCommand, int BufLen, byte[] zBuf) {
        Logger.debug(this, "sendzOSCommand", "entry");
        try {
            // At info level only the first 28 bytes are traced, without trailing zeroes. A null
            // zBuf fails here and ends in the -3 path.
            Logger.info(this, "sendzOSCommand", "Input: zCommand = " + zCommand + ", BufLen = " + BufLen + ", 28 bytes: " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(Math.min(zBuf.length, 28), zBuf));
            if(Logger.debugEnabled()) {
                Logger.debug(this, "sendzOSCommand", "Input: zBuf = " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(zBuf.length, zBuf));
            }
            // The output trace below shows zBuf as the native call left it.
            int returnValue = pipeCCW(zCommand, BufLen, zBuf);
            Logger.info(this, "sendzOSCommand", "Output: zCommand = " + zCommand + ", returnValue = " + returnValue + ", BufLen = " + BufLen + ", 28 bytes: " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(Math.min(zBuf.length, 28), zBuf));
            if(Logger.debugEnabled()) {
                Logger.debug(this, "sendzOSCommand", "Output: zBuf = " + ZOSUtility.buildHexTraceStringNoTrailingZeroes(zBuf.length, zBuf));
            }
            return returnValue;
        } catch (UnsatisfiedLinkError e) {
            Logger.exception(this, "sendZOSCommand", e);
            setUseZOSGlobally(false);
            StringBuffer message = new StringBuffer("");
            message.append(e.toString() + "\n");
            for (int i = 0; i < e.getStackTrace().length; i++) {
                message.append(e.getStackTrace()[i].toString() + "\n");
            }
            Logger.error(this, "sendZOSCommand", "ERROR finding pipeCCW" + message);
            Logger.exit(this, "sendzOSCommand", "exit retVal = -1");
            return -1;
        } catch (Throwable e) {
            StringBuffer message = new StringBuffer("");
            message.append(e.toString() + "\n");
            for (int i = 0; i < e.getStackTrace().length; i++) {
                message.append(e.getStackTrace()[i].toString() + "\n");
            }
            Logger.error(this, "sendZOSCommand", "ERROR in pipeCCW" + message);
            Logger.exit(this, "sendzOSCommand", "exit retVal = -3");
            return -3;
        }
    }

    /**
     * get instance of the underlying IZOSCCWPipeWrapper implementation
     * @return the singleton instance, created and initialized on first use
     */
    public static synchronized IZOSCCWPipeWrapper getInstance() {
        // Guarded by the class lock, so two first callers cannot both construct and init an
        // instance.
        if ( instance == null ) {
            instance = new ZOSCCWPipeWrapper();
            instance.init();
        }
        return instance;
    }

    public static void setUseZOSGlobally(boolean useZOSGlobally) {
        ZOSCCWPipeWrapper.useZOSGlobally = useZOSGlobally;
    }

    public static boolean isUseZOSGlobally() {
        return useZOSGlobally;
    }

    private static boolean is64BitMode() {
        final String METHOD = "is64BitMode()";
        // "64" on a 64-bit JVM. A missing property or any other value selects the 31-bit library.
        String prop = System.getProperty("sun.arch.data.model");
        if (prop != null && prop.trim().equalsIgnoreCase("64")) {
            Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), METHOD, prop + ", using 64 bit ANTKCCWP");
            return true;
        } else {
            Logger.debug(ZOSCCWPipeWrapper.class.getSimpleName(), METHOD, prop + ", using 31 bit ANTKCCWP");
            return false;
        }
    }

    /**
     * Clears the singleton instance within this class, should be done
     * any time anything invalidates a static member in the underlying class.
     */
    protected static synchronized void clearInstance() {
        // The next getInstance builds and initializes a fresh instance.
        instance = null;
    }

    /**
     * Class to protect against triggering a second loadlibrary() loading the image into a different memory location
     */
    private static class ZOSLibraryLoadedLock {

        private boolean hasLibraryLoaded = false;

        synchronized boolean isLibraryLoaded() {
            return this.hasLibraryLoaded;
        }

        synchronized void setLibraryLoad(final boolean loaded) {
            this.hasLibraryLoaded = loaded;
        }
    }


    @Override
    public int sendzOSCommand(int zCommand, int bufLen, int inputLen, byte[] zBuf) {
        // inputLen is not used. The call is the same as the three-argument form.
        return sendzOSCommand(zCommand, bufLen, zBuf);
    }

}
