/*
 * Fluent setter contract for subscriber fields: each setter returns the builder, and createJson
 * yields the request body.
 */
package com.caltalor.mailchimp;

public interface ParamsBuilder {
    ParamsBuilder name(String name);

    ParamsBuilder surname(String surname);

    ParamsBuilder englishNewsletter(boolean isChecked);

    ParamsBuilder nyhedsbrev(boolean isChecked);

    ParamsBuilder contactByMail(boolean contactByMail);

    String createJson();
}
