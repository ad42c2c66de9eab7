package com.belvenix.mobile.zsxnclient;

import static org.junit.Assert.assertTrue;

import com.belvenix.mobile.zsxnclient.common.ZsntDB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.Portal;

/** Runs a test class in the host with the portal stand-in answering every app request; steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
	/**
	 * The portal is started once per test class, before its first test, and stopped after its
	 * last.
	 */
	@BeforeClass
	public static void startPortal() throws Exception {
		Portal.start();
	}

	@AfterClass
	public static void stopPortal() {
		Portal.stop();
	}

	/** Idles the main looper (its clock moving on, so frames are laid out) until ok holds, at most 10 s. */
	protected static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// Wall-clock time bounds the wait, because idling the looper moves only the looper's
		// clock.
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			// The real sleep gives background threads time to post their results to the main
			// looper.
			Thread.sleep(20);
		}
	}

	/** waitFor, then idles once more (what the main thread was sent as ok came about is done) and checks ok still holds. */
	public static void await(BooleanSupplier ok) throws InterruptedException {
		waitFor(ok);
		ShadowLooper.idleMainLooper();
		assertTrue(ok.getAsBoolean());
	}

	/** The app's database singleton opened afresh for this test's files (the one open before closed). */
	protected static void freshDb() {
		try {
			// db_close throws when nothing is open; that case is ignored.
			ZsntDB.getInstance().db_close();
		} catch (RuntimeException e) {
			// none open
		}
		// Clearing the static instance makes getInstance build a new one instead of returning the
		// closed one.
		ReflectionHelpers.setStaticField(ZsntDB.class, "myDBInstance", null);
		ZsntDB.getInstance().db_open(RuntimeEnvironment.getApplication());
	}
}
