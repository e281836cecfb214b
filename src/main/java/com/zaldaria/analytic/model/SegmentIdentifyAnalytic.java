/*
 * Carries the user id and traits that the dispatcher passes to Segment's identify call.
 */
package com.zaldaria.analytic.model;

import java.util.Map;

/** Tells Segment who a user is, with the user's traits. */
public class SegmentIdentifyAnalytic extends Analytic {

    /**
     * Kept as given; the getter returns this same map.
     */
    private final Map<String, String> traits;

    public SegmentIdentifyAnalytic(String userId, Map<String, String> traits) {
        super(userId);
        this.traits = traits;
    }

    public Map<String, String> getTraits() {
        return traits;
    }
}
