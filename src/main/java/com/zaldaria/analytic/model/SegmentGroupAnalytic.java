/*
 * Carries what Segment's group call needs: the group id, the user id from the base class, and the
 * traits.
 */
package com.zaldaria.analytic.model;

import java.util.Map;

/** Puts a user in a Segment group (the tenant), with the group's traits. */
public class SegmentGroupAnalytic extends Analytic {

    private final String groupId;
    /**
     * Kept as given; the getter returns this same map.
     */
    private final Map<String, String> traits;

    public SegmentGroupAnalytic(String groupId, String userId, Map<String, String> traits) {
        super(userId);
        this.groupId = groupId;
        this.traits = traits;
    }

    public String getGroupId() {
        return groupId;
    }

    public Map<String, String> getTraits() {
        return traits;
    }
}
