/*
 * Checks that a TrackingListener implementation gets page views, links and errors, with each link
 * and error pointing back to the page it was logged against. The test calls the three callbacks in
 * turn and then compares the strings they recorded.
 */
package com.paypal.merchant.sdk.tracking;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TrackingListenerTest {

    /** A client's listener that logs each event by page and name. */
    private static class LoggingListener implements TrackingListener {
        /**
         * Entries are appended in call order, so the test can assert the exact sequence.
         */
        final List<String> log = new ArrayList<String>();

        public void onLogPageView(Page page) {
            log.add("view " + page.getName());
        }

        public void onLogLink(Link link) {
            log.add("link " + link.getPage().getName() + "/" + link.getName());
        }

        public void onLogErrorPageView(PageError pageError) {
            log.add("error " + pageError.getPage().getName() + "/" + pageError.getName());
        }
    }

    @Test
    public void logsPageViewsLinksAndErrors() {
        // Page has only one method, so a lambda returning the name is enough.
        final Page checkout = () -> "checkout";
        LoggingListener listener = new LoggingListener();

        listener.onLogPageView(checkout);
        listener.onLogLink(new Link() {
            public Page getPage() { return checkout; }
            public String getName() { return "pay"; }
        });
        listener.onLogErrorPageView(new PageError() {
            public Page getPage() { return checkout; }
            public String getName() { return "declined"; }
        });

        // Order matters: the view comes first, then the link, then the error, each written as
        // page/name.
        assertEquals(Arrays.asList("view checkout", "link checkout/pay", "error checkout/declined"), listener.log);
    }
}
