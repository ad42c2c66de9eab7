package com.belvenix.mobile.zsxnclient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;

/** Runs a test class in the host with the portal stand-in answering every app request. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
	@BeforeClass
	public static void startPortal() throws Exception {
		Portal.start();
	}

	@AfterClass
	public static void stopPortal() {
		Portal.stop();
	}
}
