/*
 * Checks HttpTask against the test server through an Activity that implements IHttpResponse and
 * records each answer and cancel. The tests cover a form POST with list parameters and a progress
 * dialog, and the null result for empty, failing, non-JSON and oversized bodies. They also cover
 * the guard that refuses a second request with equal parameters while the first is running.
 */
package org.app.net.task;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;

import com.belvenix.mobile.zsxnclient.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntPredicate;

import org.app.ServerTestBase;
import org.app.net.IHttpResponse;
import org.app.net.object.RequestObject;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class HttpTaskTest extends ServerTestBase {
	/**
	 * Robolectric builds this activity, so it must be public and static with a no-argument
	 * constructor.
	 */
	public static class Caller extends Activity implements IHttpResponse {
		/**
		 * Each element is the argument array of one callback, in call order.
		 */
		final List<Object[]> answers = new ArrayList<>(), cancels = new ArrayList<>();

		public void doHttpResponse(Object... response) {
			answers.add(response);
		}

		public void doHttpCanceled(Object... extraInfo) {
			cancels.add(extraInfo);
		}
	}

	private Caller a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(Caller.class).setup().get();
	}

	/**
	 * Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void formPostAnswersTheActivity() throws Exception {
		RequestObject ro = new RequestObject(a, url("/echo"), map("user", "小明", "n", "1"), "extra");
		ro.setPhoneList(Arrays.asList("138", "139"));
		ro.setNameList(Arrays.asList("甲", "乙"));
		ro.setShowProgress(true);
		HttpTask t = new HttpTask().start(ro, 7);
		// a request that sets no timeouts keeps the 30 s ones (0 would wait for ever)
		assertEquals(Arrays.asList(30000, 30000), Arrays.asList(ReflectionHelpers.getField(t, "timeoutConnection"),
				ReflectionHelpers.getField(t, "timeoutSocket")));
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.box_load_string), Shadows.shadowOf(d).getMessage().toString());
		await(() -> a.answers.size() == 1);
		Object[] r = a.answers.get(0);
		JSONObject j = (JSONObject) r[0];
		assertEquals("POST", j.getString("m"));
		String q = URLDecoder.decode(j.getString("q"), "UTF-8");
		// The list entries must be interleaved per index: each phone followed by the name at the
		// same position.
		assertTrue(q, q.contains("user=小明") && q.contains("n=1") && q.contains("phone_list[]=138&name_list[]=甲")
				&& q.contains("phone_list[]=139&name_list[]=乙"));
		// The answer array is JSON, request id, extra value, then the request object itself.
		assertEquals(7, r[1]);
		assertEquals("extra", r[2]);
		assertSame(ro, r[3]);
		// The progress dialog must be closed once the answer has arrived.
		assertFalse(d.isShowing());
	}

	@Test
	public void emptyFailedOrOversizedAnswersGiveNull() throws Exception {
		String gbk = "/r?e=GBK&b=" + URLEncoder.encode("{\"t\":\"中文\"}", "UTF-8");
		// By request id: 0 an empty body, 1 a 500 carrying {}, 2 non-JSON text, 3 a GBK body read
		// as GBK, 4 the same with a 5-byte size limit. Only 3 should parse.
		String[] paths = { "/r?b=", "/r?s=500&b=%7B%7D", "/r?b=oops", gbk, gbk };
		// Baseline for HITS: the five requests reach the server once each, and request 9002 not at
		// all.
		int hits = HITS.get();
		for (int i = 0; i < paths.length; i++) {
			RequestObject ro = new RequestObject(a, url(paths[i]), map());
			if (i >= 3)
				ro.setEncoding("GBK");
			if (i == 4)
				ro.setMaxSize(5);
			new HttpTask().start(ro, i);
		}
		// 9002 hands over to the game file step and answers an empty object without a request
		new HttpTask().start(new RequestObject(a, null, map()), 9002);
		await(() -> a.answers.size() == 6);
		HashMap<Object, Object> got = new HashMap<>();
		for (Object[] r : a.answers)
			got.put(r[1], r[0]);
		// got is keyed by request id because answers arrive in completion order.
		assertTrue(got.get(0) == null && got.get(1) == null && got.get(2) == null && got.get(4) == null);
		assertEquals("中文", ((JSONObject) got.get(3)).getString("t"));
		assertEquals(0, ((JSONObject) got.get(9002)).length());
		assertEquals(hits + 5, HITS.get());
	}

	@Test
	public void duplicateGuardAndCancel() throws Exception {
		// The wait flag holds this request at the server until GATE is released, so it is still
		// running when the duplicates are tried.
		RequestObject ro = new RequestObject(a, url("/r?wait&b=%7B%7D"), map("k", "dup"));
		ro.setShowProgress(true);
		// The third argument turns the guard on; the first request is accepted.
		assertFalse(new HttpTask().start(ro, 1, true).isDuplicate());
		IntPredicate again = id -> new HttpTask().start(new RequestObject(a, url("/r?b=%7B%7D"), map("k", "dup")), id, true).isDuplicate();
		// Refused although the URL differs, because its parameters equal those of the running
		// request.
		assertTrue(again.test(2));
		// Cancelling the progress dialog cancels request 1. Releasing GATE then lets the server
		// finish it.
		ShadowDialog.getLatestDialog().cancel();
		GATE.release();
		await(() -> a.cancels.size() == 1);
		// The cancel callback carries the request id first.
		assertEquals(1, a.cancels.get(0)[0]);
		// the cancel freed the parameters, and so does an answer
		assertFalse(again.test(3));
		await(() -> a.answers.size() == 1);
		assertFalse(again.test(4));
		await(() -> a.answers.size() == 2);
		// Request 1 never gets an answer; only requests 3 and 4 do, in that order.
		assertEquals(Arrays.asList(3, 4, 1), Arrays.asList(a.answers.get(0)[1], a.answers.get(1)[1], a.cancels.size()));
	}
}
