/*
 * Base of all analytics events; it holds only the user id that every dispatcher call passes on.
 */
package com.zaldaria.analytic.model;

/**
 * One analytics event about a user. Published on the host's event bus it is tracked like a direct
 * call to track().
 */
public abstract class Analytic {

    private final String userId;

    protected Analytic(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
