/*
 * Collects subscriber fields through chained setters and turns them into the JSON body of a
 * MailChimp member request, with a fixed "subscribed" status and the options mapped to merge
 * fields.
 */
package com.caltalor.mailchimp;

import org.json.JSONException;
import org.json.JSONObject;

class MailChimpParamsBuilder implements ParamsBuilder {

    /**
     * Name and surname default to empty strings and contact by mail defaults to true, so a setter
     * that is never called still yields a value for its key.
     */
    private String name = "";
    private String surname = "";
    private String mail;
    private boolean engNews;
    private boolean nyhedsbrev;
    private boolean contactByMail = true;

    public MailChimpParamsBuilder(String mail){
        this.mail = mail;
    }

    @Override
    public ParamsBuilder name(String name){
        this.name = name;
        return this;
    }

    @Override
    public ParamsBuilder surname(String surname){
        this.surname = surname;
        return this;
    }

    @Override
    public ParamsBuilder englishNewsletter(boolean isChecked){
        engNews = isChecked;
        return this;
    }

    @Override
    public ParamsBuilder nyhedsbrev(boolean isChecked){
        nyhedsbrev = isChecked;
        return this;
    }

    @Override
    public ParamsBuilder contactByMail(boolean contactByMail){
        this.contactByMail = contactByMail;
        return this;
    }

    @Override
    public String createJson(){
        JSONObject json = new JSONObject();
        // A JSONException is swallowed, so any keys put before the failure still make up the
        // returned text.
        try {
            json.put("email_address", mail);
            json.put("status", "subscribed");
            JSONObject mergeFields = new JSONObject();
            mergeFields.put("FNAME", name);
            mergeFields.put("LNAME", surname);
            // An unchecked option is sent as an empty string rather than left out. For example,
            // engNews false gives MMERGE3 = "" and true gives "English"; the other two flags give
            // "Yes" or "".
            mergeFields.put("MMERGE3", engNews ? "English" : "");
            mergeFields.put("MMERGE4", nyhedsbrev ? "Yes" : "");
            mergeFields.put("MMERGE5", contactByMail ? "Yes" : "");
            json.put("merge_fields", mergeFields);
        } catch (JSONException ignore) {
        }

        return json.toString();
    }

}
