// Stand-in for the outside Segment analytics service: it sends nothing and only logs each call.
package host;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the identify, group and track calls that would go to Segment under a write key. */
public class HostSegment {

    private static final Logger log = LoggerFactory.getLogger(HostSegment.class);

    // Kept as a real client keeps it; it is a credential, so it is never logged.
    private final String writeKey;

    public HostSegment(String writeKey) {
        this.writeKey = writeKey;
    }

    public void identify(String userId, Map<String, String> traits) {
        log.info("Segment identify: user {} traits {}", userId, traits);
    }

    public void group(String groupId, String userId, Map<String, String> traits) {
        log.info("Segment group: user {} in group {} traits {}", userId, groupId, traits);
    }

    public void track(String userId, String event, Map<String, String> properties) {
        log.info("Segment track: user {} event {} properties {}", userId, event, properties);
    }
}
