// Stand-in for the comScore analytics library (its served 6.x has another API and only device
// native libraries): the settings common to every client, with just the builder calls the app makes.
package com.comscore;

public class ClientConfiguration {
    private final String applicationName;

    protected ClientConfiguration(Builder builder) {
        applicationName = builder.applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public static class Builder {
        private String applicationName;
        private int usagePropertiesAutoUpdateMode;

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder usagePropertiesAutoUpdateMode(int mode) {
            this.usagePropertiesAutoUpdateMode = mode;
            return this;
        }
    }
}
