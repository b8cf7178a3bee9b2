package com.caltalor.SpinnerApp.server;

import com.google.gson.annotations.SerializedName;

/**
 * Gson payload for a rating. The JSON keys are "email", "rate" and the capitalised "Name", and
 * must match the server's exactly.
 */
public class RankData
{
    /**
     * E-Mail address
     */
    @SerializedName("email")
    private String email;

    /**
     * chosen rank
     */
    @SerializedName("rate")
    private int rate;

    /**
     * Name
     */
    @SerializedName("Name")
    private String name;

    /**
     * Default constructor
     *
     * @param email email address
     * @param name  name
     * @param rate  rank value
     */
    public RankData(String email, String name, int rate)
    {
        this.email = email;
        this.name = name;
        this.rate = rate;
    }

    /**
     * Getter for email address
     *
     * @return email address
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Getter for rank
     *
     * @return ranking value
     */
    public int getRate()
    {
        return rate;
    }

    /**
     * Getter for name
     *
     * @return name
     */
    public String getName()
    {
        return name;
    }
}
