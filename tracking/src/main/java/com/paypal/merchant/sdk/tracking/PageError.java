package com.paypal.merchant.sdk.tracking;

/**
 * Represents an Error encountered while viewing a particular Page.
 * Used For logging error stats for a particular Page
 */

public interface PageError {

    /**
     * The Page where the error occurred; error stats are logged against it.
     */
    Page getPage();

    String getName();
}
