/*
 * Defines a page as something with a name, against which events are logged.
 */
package com.paypal.merchant.sdk.tracking;

/**
 * Represents a Page that is viewed, and against which Links and Errors are logged.
 */

public interface Page {

    String getName();
}
