package com.caltalor.mailchimp;

/**
 * Receives the outcome of a subscribe request; MailChimpServiceImpl calls it on the UI thread.
 */
interface Callback {
    /**
     * Success. The msg can contain more details.
     *
     * @param msg   If empty, there are no more details.
     */
    void success(String msg);

    /**
     * An error has occurred.
     *
     * @param msg   If empty, there are no details about the error.
     */
    void error(String msg);
}
