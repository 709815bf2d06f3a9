/*
 * Lists the supported cloud filter API versions, each carrying the version string placed into
 * request options.
 */
package com.bravevel.effect.api;

public enum BravevelCloudFilterVersion {
    V2("2.0.0");

    private final String apiValue;

    BravevelCloudFilterVersion(String apiValue) {
        this.apiValue = apiValue;
    }

    public String apiValue() {
        return apiValue;
    }
}
