// Stand-in for the comScore analytics library: the publisher (c2) a measurement is sent for.
package com.comscore;

public class PublisherConfiguration extends ClientConfiguration {
    private final String publisherId;

    private PublisherConfiguration(Builder builder) {
        super(builder);
        publisherId = builder.publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public static class Builder extends ClientConfiguration.Builder {
        private String publisherId;
        private String publisherSecret;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
