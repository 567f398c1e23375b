/*
 * Registers ARCConfigImpl in a mocked AEM context with a user, password and base URL, then fetches
 * it back as the ARCConfig service and checks that those three values return unchanged.
 */
package com.ralmelor.aem.ARCProxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

@ExtendWith(AemContextExtension.class)
class ARCConfigImplTest {

	private final AemContext context = new AemContext();

	@Test
	void givesConfiguredValuesAndAnnotationDefaults() {
		context.registerInjectActivateService(new ARCConfigImpl(), ARCConfigImpl.USER_ARC, "user",
				ARCConfigImpl.PASSW_ARC, "secret", ARCConfigImpl.BASE_URL, "http://127.0.0.1:8082/ws/V1/");
		ARCConfig config = context.getService(ARCConfig.class);

		assertEquals("user", config.getUserARC());
		assertEquals("secret", config.getPassARC());
		assertEquals("http://127.0.0.1:8082/ws/V1/", config.getBaseURL());
		// The external ID and file-name flag were not registered above, so the test expects
		// dam:sha1 and false when they are left out.
		assertEquals("dam:sha1", config.getExternalID());
		assertEquals(Boolean.FALSE, config.getFileNameExtID());
	}
}
