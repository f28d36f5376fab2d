package com.paypal.merchant.sdk.tracking;

/**
 * Represents a Link made up of an action, e.g. a button, and the Page it is on.
 * Used When a certain action results in a new Page View
 */

public interface Link {

    /**
     * The Page the action is on, not the Page it opens.
     */
    Page getPage();

    String getName();
}
