package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The host starts the whole plug-in and serves its REST APIs to authenticated users. */
class HostStartTest {

    @Test
    void servesThePublicApiAndRefusesWrongCredentials() {
        assertEquals(200, TestHost.call("admin", "GET", "/rest/atm/1.0/healthcheck", null).status());
        assertEquals(401, TestHost.call("admin:wrong", "GET", "/rest/atm/1.0/healthcheck", null).status());
        assertEquals(401, TestHost.call(null, "GET", "/rest/tests/1.0/project/all", null).status());
    }
}
