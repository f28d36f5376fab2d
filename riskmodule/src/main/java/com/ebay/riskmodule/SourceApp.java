/*
 * Names the calling app; getRiskPayload sends the constant's name as source_app.
 */
package com.ebay.riskmodule;

/**
 * The app that a call to the RiskModule originates from.
 */
public enum SourceApp {
    MERCHANT_SDK
}
