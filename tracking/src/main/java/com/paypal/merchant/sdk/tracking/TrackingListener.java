package com.paypal.merchant.sdk.tracking;

/**
 * Implemented by a client that wishes to be notified when a Page View, Link Click, or Error Page View events occur and log
 * these events in some manner, e.g online, offline, etc.
 */

public interface TrackingListener {

    void onLogPageView(Page page);

    /**
     * Called when a Link's action results in a new Page View.
     */
    void onLogLink(Link link);

    void onLogErrorPageView(PageError pageError);
}
