/*
 * Tests EventBusUtil's static bus. Listeners registered plainly run on the posting thread, while
 * one registered with true runs on a pool thread named event-bus-pool-0. A shared list and a latch
 * collect what the listeners saw.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventBusUtilTest {

	/**
	 * A concurrent list, because the async listener writes from another thread.
	 */
	static final List<String> HANDLED = new CopyOnWriteArrayList<>();
	static final CountDownLatch ASYNC_DONE = new CountDownLatch(1);

	public static class SyncListener {
		final String id;

		SyncListener(String id) {
			this.id = id;
		}

		@Subscribe
		public void on(Long event) {
			// Records listener id, event and thread so the test can tell which thread delivered.
			HANDLED.add(id + ":" + event + ":" + Thread.currentThread().getName());
		}
	}

	public static class AsyncListener {
		@Subscribe
		public void on(Long event) {
			HANDLED.add("async:" + Thread.currentThread().getName());
			ASYNC_DONE.countDown();
		}
	}

	@Test
	public void syncAndAsyncListenersReceivePostedEvents() throws Exception {
		EventBusUtil.register(new SyncListener("first"));
		EventBusUtil.register(new SyncListener("second"));
		// true registers the listener for asynchronous delivery.
		EventBusUtil.register(new AsyncListener(), true);
		EventBusUtil.post(7L);

		// The sync listener has already run, on this thread, by the time post returns.
		assertTrue(HANDLED.contains("second:7:" + Thread.currentThread().getName()));
		assertTrue(ASYNC_DONE.await(5, TimeUnit.SECONDS));
		// Exactly two entries, from second and from async, so first's registration led to no
		// delivery.
		assertEquals(2, HANDLED.size());
		// Async delivery ran on the first thread of the bus pool.
		assertTrue(HANDLED.contains("async:event-bus-pool-0"));
	}
}
