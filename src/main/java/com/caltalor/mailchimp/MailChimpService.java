package com.caltalor.mailchimp;

/**
 * Sends a subscription whose parameters were set beforehand. The result arrives only through the
 * callback.
 */
public interface MailChimpService {
    /**
     * Adds a subscriber to the MailChimp service. All params must have been parsed earlier.
     * @param cb    Callback on the result of the request.
     */
    void addSubscriber(Callback cb);
}
