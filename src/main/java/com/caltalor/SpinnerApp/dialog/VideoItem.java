/*
 * Pairs one language label with its video URL. The no-argument constructor leaves both null, and
 * the language getter is package-private.
 */
package com.caltalor.SpinnerApp.dialog;

public class VideoItem
{
    private String language;
    private String url;

    public VideoItem() { }

    public VideoItem(String language, String url)
    {
        this.language = language;
        this.url = url;
    }

    String getLanguage() {
        return language;
    }

    public String getUrl() {
        return url;
    }
}
