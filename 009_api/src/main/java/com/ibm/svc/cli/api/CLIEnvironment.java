package com.ibm.svc.cli.api;

/**
 * CLIEnvironment describes the state for a MCS Host Library consumer.
 */
public class CLIEnvironment {

    /**
     * This enumeration is used to capture the known platforms
     */
    public enum Platform {
        //attributes are the model for parsing the product name/product id queries
        //  and the delimiter to use in the command stream
        SVC("2145", "'|'"),
        STORWIZE_V3500("2071", "'|'"),
        STORWIZE_V3700("2072", "'|'"),
        STORWIZE_V7000("2076", "'|'"),
        /**
         * Has the same model as STORWIZE_V7000, so the model string alone does not tell the two
         * apart.
         */
        STORWIZE_V7000_Unified("2076", "'|'"),
        STORWIZE_V5000_2077("2077", "'|'"),
        STORWIZE_V5000_2078("2078", "'|'"),
        FLASHSYSTEM_V840("9846-AC1", "'|'"),
        FLASHSYSTEM_V9000("9846-AC2", "'|'"),
        FLASHSYSTEM_9100("9846-AF7", "'|'"),
        FLASHSYSTEM_9200("9848-AG8", "'|'"),
        /**
         * Empty model. CLI uses this value to mean the platform has not been detected yet.
         */
        Unknown("", "'|'");

        private String model;
        //the string that needs to prefix all commands
        private String prefix;
        private String delimiter;

        Platform(String model, String delimiter) {
            // Every constant uses this constructor, so the prefix is always empty.
            this(model, delimiter, "");
        }

        Platform(String model, String delimiter, String prefix) {
            this.model = model;
            this.prefix = prefix;
            this.delimiter = delimiter;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getModel() {
            return model;
        }

        public String getDelimiter() {
            return delimiter;
        }
    }

    /**
     * Final, so a detected platform is applied by building a new CLIEnvironment, as CLI does.
     */
    private final Platform platform;

    /**
     * Default constructor for CLIEnvironment.  Initializes to
     * {@link Platform#Unknown} platform type
     */
    public CLIEnvironment() {
        this(Platform.Unknown);
    }


    /**
     * Constructor for CLIEnvironment
     *
     * @param platform The platform of the CLIEnvironment.
     */
    public CLIEnvironment(Platform platform) {
        this.platform = platform;
    }

    /**
     * Gets the CLIEnvironment's associated platform
     *
     * @return platform The CLIEnvironment's {@link Platform}.
     */
    public Platform getPlatform() {
        return platform;
    }

}
