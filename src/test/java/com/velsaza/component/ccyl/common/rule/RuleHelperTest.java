/*
 * Tests for RuleHelper, which is given a folder URL and fires the rule file named in each call.
 * Each test writes a one-rule file whose rule adds a fixed step to every AtomicInteger fact, so
 * the counters show how often, and with which file version, the rule ran. The first test covers
 * the ways of passing facts, names with and without the extension, reloading after a file changes
 * and blank names. The second shows that a reload leaves a fire already under way working.
 */
package com.velsaza.component.ccyl.common.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds the rule text, where step is the amount added to each fact per firing.
	 */
	private static String drl(int step) {
		return "package rules\nimport java.util.concurrent.atomic.AtomicInteger\n"
				+ "rule \"add\"\nwhen\n  $c : AtomicInteger()\nthen\n  $c.addAndGet(" + step + ");\nend\n";
	}

	@Test
	public void firesOnObjectsIteratorAndIterableAndRebuildsChangedFile() throws Exception {
		File drl = new File(tmp.getRoot(), "counter.drl");
		FileUtils.writeStringToFile(drl, drl(1), StandardCharsets.UTF_8);
		RuleHelper helper = RuleHelper.getInstance(tmp.getRoot().toURI().toURL());
		assertSame(helper, RuleHelper.getInstance(tmp.getRoot().toURI().toURL()));

		AtomicInteger a = new AtomicInteger();
		AtomicInteger b = new AtomicInteger();
		// fire returns the number of firings: one per AtomicInteger inserted, so two facts give 2.
		assertEquals(2, helper.fire("counter", a, b));
		// The name may carry the .drl suffix, and facts may come as an Iterator.
		assertEquals(1, helper.fire("counter.drl", Arrays.asList(a).iterator()));
		assertEquals(2, helper.fire("counter", (Iterable<?>) Arrays.asList(a, b)));
		// a was hit three times at step 1 and b twice, so each fact got exactly one firing per
		// call.
		assertEquals(3, a.get());
		assertEquals(2, b.get());
		// With no facts nothing matches, giving zero firings.
		assertEquals(0, helper.fire("counter"));

		FileUtils.writeStringToFile(drl, drl(10), StandardCharsets.UTF_8);
		// Pushing lastModified 5 s ahead makes the rewrite visible even within the file system's
		// timestamp resolution. The next fire uses step 10, taking b from 2 to 12.
		drl.setLastModified(drl.lastModified() + 5000);
		assertEquals(1, helper.fire("counter", b));
		assertEquals(12, b.get());

		// A file with an upper-case extension is found by its full name.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "Up.DRL"), drl(100), StandardCharsets.UTF_8);
		assertEquals(1, helper.fire("Up.DRL", b));
		assertEquals(112, b.get());

		try {
			// A blank name throws before any rule runs, as a stays at 3.
			helper.fire(" ", a);
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals(3, a.get());
		}
	}

	@Test
	public void rebuildLeavesFireInProgressWorking() throws Exception {
		File drl = new File(tmp.getRoot(), "busy.drl");
		FileUtils.writeStringToFile(drl, drl(1), StandardCharsets.UTF_8);
		RuleHelper helper = RuleHelper.getInstance(tmp.getRoot().toURI().toURL());
		AtomicInteger fact = new AtomicInteger();
		CountDownLatch inserting = new CountDownLatch(1);
		CountDownLatch resume = new CountDownLatch(1);
		// Holds the first fire between building its session and inserting its fact.
		Iterator<Object> slow = new Iterator<Object>() {
			boolean given;

			@Override
			public boolean hasNext() {
				return !given;
			}

			@Override
			public Object next() {
				// The latch is released before blocking, so the main thread knows the fire has
				// reached fact insertion.
				given = true;
				inserting.countDown();
				try {
					resume.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return fact;
			}
		};
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// The first fire runs on the pool thread so the main thread can trigger a rebuild
			// while it is paused.
			Future<Integer> first = pool.submit(() -> helper.fire("busy", slow));
			inserting.await();
			// Marking the file as changed makes the next fire rebuild while the first is still
			// inside its session.
			drl.setLastModified(drl.lastModified() + 5000);
			// This fire inserts no facts, so it returns zero; its job is only to trigger the
			// rebuild.
			assertEquals(0, helper.fire("busy"));
			resume.countDown();
			// The paused fire still fires once after the rebuild.
			assertEquals(Integer.valueOf(1), first.get());
			assertEquals(1, fact.get());
		} finally {
			// shutdownNow interrupts the worker if an assertion failed while it was still waiting
			// on resume.
			pool.shutdownNow();
		}
	}
}
