/*
 * Flat, public-field snapshot of the analytics context plus whether tracking is enabled; toString
 * serializes every field to JSON with a fresh Gson instance.
 */
package com.zaldaria.analytic;

import com.google.gson.Gson;

public class AnalyticDTO {
    public String app;
    public String jiraVersion;
    public String version;
    public String environment;
    public String tenant;
    public String sen;
    public String user;
    public boolean enabled;
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
