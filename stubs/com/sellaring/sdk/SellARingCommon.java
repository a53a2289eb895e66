// Stand-in for the SellARing SDK's constants, which are not rebuilt.
package com.sellaring.sdk;

public class SellARingCommon {
    public enum SDKMode { PRODUCTION }

    public enum SDKLogLevel { PRODUCTION_MODE }
}
