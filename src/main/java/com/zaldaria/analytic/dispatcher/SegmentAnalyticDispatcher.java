/*
 * Maps each Segment analytic subtype onto the matching HostSegment call. It passes along the user
 * id plus the traits, group id, or event and properties that the subtype carries. One HostSegment
 * is built from the write key when the dispatcher is made, and every dispatch reuses it.
 */
package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentGroupAnalytic;
import com.zaldaria.analytic.model.SegmentIdentifyAnalytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import host.HostSegment;

/** Sends the Segment kinds of analytic (identify, group, track) to Segment under a write key. */
public class SegmentAnalyticDispatcher implements AnalyticDispatcher {

    /**
     * Created once per dispatcher and shared by every call to dispatch.
     */
    private final HostSegment segment;

    public SegmentAnalyticDispatcher(String writeKey) {
        this.segment = new HostSegment(writeKey);
    }

    // Analytics of other kinds are not Segment's and are left to other dispatchers.
    @Override
    public void dispatch(Analytic analytic) {
        // Only the first matching type is handled, so one analytic makes at most one Segment call.
        if (analytic instanceof SegmentIdentifyAnalytic) {
            SegmentIdentifyAnalytic identify = (SegmentIdentifyAnalytic) analytic;
            segment.identify(identify.getUserId(), identify.getTraits());
        } else if (analytic instanceof SegmentGroupAnalytic) {
            SegmentGroupAnalytic group = (SegmentGroupAnalytic) analytic;
            segment.group(group.getGroupId(), group.getUserId(), group.getTraits());
        } else if (analytic instanceof SegmentTrackAnalytic) {
            SegmentTrackAnalytic track = (SegmentTrackAnalytic) analytic;
            segment.track(track.getUserId(), track.getEvent(), track.getProperties());
        }
    }
}
