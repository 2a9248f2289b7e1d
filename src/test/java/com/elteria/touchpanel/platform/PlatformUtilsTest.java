/*
 * Checks validateIPV4 on a space-separated pair of addresses: it is valid only when the second
 * argument allows a list and every part is a valid address.
 */
package com.elteria.touchpanel.platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class PlatformUtilsTest {

	@Test
	public void dnsServerListIsValidWhereAListIsAllowed() {
		assertTrue(PlatformUtils.validateIPV4("8.8.8.8 8.8.4.4", true));
		assertFalse(PlatformUtils.validateIPV4("8.8.8.8 8.8.4.x", true));
		assertFalse(PlatformUtils.validateIPV4("8.8.8.8 8.8.4.4", false));
	}
}
