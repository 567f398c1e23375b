package com.ralmelor.aem.ARCProxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.AemStandIn;
import stubs.RightsCloudStandIn;

class RalmelorServletTest {

	private RightsCloudStandIn cloud;
	private AemStandIn aem;

	@BeforeEach
	void start() throws Exception {
		// Port 0 makes the server take any free port, which is then read back through port() to
		// build the base URL.
		cloud = new RightsCloudStandIn(0, "user", "secret");
		aem = new AemStandIn("baseURL=http://127.0.0.1:" + cloud.port(), "userARC=user", "passARC=secret");
	}

	@AfterEach
	void stop() {
		cloud.stop();
	}

	private MockSlingHttpServletResponse proxy(String body) throws Exception {
		return aem.answer("POST", "/bin/assetClearance", null, body.getBytes("UTF-8"));
	}

	/**
	 * Builds the four JSON fields doPost reads, so every call sends the same content type and
	 * varies only method, data and uri.
	 */
	private MockSlingHttpServletResponse proxy(String method, String data, String uri) throws Exception {
		return proxy(new JSONObject().put("method", method).put("contentType", "application/json").put("data", data)
				.put("uri", uri).toString());
	}

	@Test
	void forwardsCallsAndHandsBackStatusResultAndBody() throws Exception {
		String item = "{\"asset\":\"a.jpg\",\"territory\":\"ES\"}";

		MockSlingHttpServletResponse stored = proxy("POST", item, "/clearances/1");
		assertEquals(200, stored.getStatus());
		assertEquals("stored", stored.getHeader("Result"));
		assertEquals(item, stored.getOutputAsString());

		MockSlingHttpServletResponse found = proxy("GET", "", "/clearances/1");
		assertEquals(200, found.getStatus());
		assertEquals("found", found.getHeader("Result"));
		assertEquals(item, found.getOutputAsString());

		// The 204 reply takes the servlet's no-content branch, so the header is still copied but
		// nothing is written to the body.
		MockSlingHttpServletResponse deleted = proxy("DELETE", "", "/clearances/1");
		assertEquals(204, deleted.getStatus());
		assertEquals("deleted", deleted.getHeader("Result"));
		assertEquals("", deleted.getOutputAsString());

		MockSlingHttpServletResponse missing = proxy("GET", "", "/clearances/1");
		assertEquals(404, missing.getStatus());
		assertNull(missing.getHeader("Result"));
		assertEquals("{\"error\":\"no item at /clearances/1\"}", missing.getOutputAsString());
	}

	@Test
	void refusesUriOffTheConfiguredServerAndBadJson() throws Exception {
		MockSlingHttpServletResponse offServer = proxy("POST", "{\"asset\":\"a.jpg\"}", "@localhost:" + cloud.port() + "/x");
		assertEquals(400, offServer.getStatus());
		assertEquals(404, proxy("GET", "", "/x").getStatus());

		// The JSONObject constructor throws before any response code is set, so the catch block
		// answers 500.
		assertEquals(500, proxy("not json").getStatus());
	}
}
