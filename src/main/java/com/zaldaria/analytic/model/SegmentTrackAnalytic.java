/*
 * Carries the user id, event name and properties that the dispatcher passes to Segment's track
 * call.
 */
package com.zaldaria.analytic.model;

import java.util.Map;

/** Records that a user did something, named by the event, with its properties. */
public class SegmentTrackAnalytic extends Analytic {

    private final String event;
    /**
     * Kept as given; the getter returns this same map, so later changes to it are seen.
     */
    private final Map<String, String> properties;

    public SegmentTrackAnalytic(String userId, String event, Map<String, String> properties) {
        super(userId);
        this.event = event;
        this.properties = properties;
    }

    public String getEvent() {
        return event;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
