/*
 * Bean naming the test case that one custom format execution belongs to, by key, by name or by
 * both.
 */
package com.zaldaria.tm4j.automation.customformat;

/**
 * The test case an execution reports on, by key and/or name.
 */
public class CustomFormatTestCase {

    private String key;

    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
