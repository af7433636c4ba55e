/*
 * Checks that the client factory keeps handing out one client while a local search server answers
 * its pings, and that it fails with an error once the server stops answering. It also checks that
 * a fresh client is built after the server comes back or after the client is closed. Each test
 * starts the server and points the es.hr.ip and es.hr.port system properties at its port. tearDown
 * closes the factory's client, stops the server and clears both properties, so no test starts with
 * the previous test's client or address.
 */
package kd.hr.hbp.business.service.query.es.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.SearchServer;
import kd.hr.hbp.business.service.query.es.client.HRMPRestHighLevelClient;

public class RestHighLevelClientFactoryTest {

    private SearchServer server;

    @Before
    public void setUp() throws IOException {
        startServer();
    }

    private void startServer() throws IOException {
        // The port comes from the started server, so startServer must run before either property
        // is read.
        server = SearchServer.start();
        System.setProperty("es.hr.ip", "127.0.0.1");
        System.setProperty("es.hr.port", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() {
        RestHighLevelClientFactory.closeClient();
        server.stop();
        System.clearProperty("es.hr.ip");
        System.clearProperty("es.hr.port");
    }

    /**
     * The message text is compared exactly, so changing the factory's wording breaks every test
     * that calls this.
     */
    private static void assertGiveUp() {
        try {
            RestHighLevelClientFactory.getClient();
            fail("the server does not answer");
        } catch (KDBizException e) {
            assertEquals("Get esClient erro after try 3 times!", e.getMessage());
        }
    }

    @Test
    public void oneClientWhileTheServerAnswersAndANewOneAfterItCameBack() throws IOException {
        HRMPRestHighLevelClient first = RestHighLevelClientFactory.getClient();
        assertSame(first, RestHighLevelClientFactory.getClient());
        // Both getClient calls pinged the server once each, so the client is checked again even
        // when the same instance is returned.
        assertEquals(2, server.getPings());

        server.stop();
        assertGiveUp();

        startServer();
        HRMPRestHighLevelClient again = RestHighLevelClientFactory.getClient();
        assertNotSame(first, again);
        RestHighLevelClientFactory.closeClient();
        // closeClient drops the kept client, so the next getClient builds another one even though
        // the server is up.
        assertNotSame(again, RestHighLevelClientFactory.getClient());
    }

    @Test
    public void anErrorAnswerCountsAsUnavailableAndIsRetried() {
        HRMPRestHighLevelClient first = RestHighLevelClientFactory.getClient();
        server.setAvailable(false);

        assertGiveUp();
        // The first getClient pinged once; the failing call accounts for the other four pings.
        assertEquals(1 + 4, server.getPings());

        server.setAvailable(true);
        assertNotSame(first, RestHighLevelClientFactory.getClient());
    }
}
