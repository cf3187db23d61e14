/*
 * Tests that MultiThread returns results in data order, that each invoke sees its own index and
 * the daemon flag, and that an exception in one invoke surfaces from start.
 */
package com.velsaza.component.ccyl.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class MultiThreadTest {

	@Test
	public void resultsComeBackInDataOrderWithEachIndex() throws Exception {
		MultiThread<String, String> multiThread = new MultiThread<String, String>(Arrays.asList("a", "b", "c")) {
			@Override
			public String invoke(int currentThread, String data) {
				// Delaying the first element makes it finish last, so in-order results prove that
				// start orders by list, not by completion.
				if (currentThread == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
				// The result encodes data, index and daemon flag, so one string checks all three.
				return data + currentThread + Thread.currentThread().isDaemon();
			}
		};
		assertEquals(Arrays.asList("a0true", "b1true", "c2true"), multiThread.start(true));
		// The same instance is started again, so start reruns over the list.
		assertEquals(Arrays.asList("a0false", "b1false", "c2false"), multiThread.start(false));
	}

	@Test
	public void failingInvokeFailsStart() throws Exception {
		MultiThread<Integer, Integer> multiThread = new MultiThread<Integer, Integer>(Arrays.asList(1, 0)) {
			@Override
			public Integer invoke(int currentThread, Integer data) {
				// Element 0 divides by zero on its own thread.
				return 10 / data;
			}
		};
		try {
			multiThread.start(false);
			fail();
		} catch (ExecutionException e) {
			// The cause is the original ArithmeticException, wrapped once in ExecutionException.
			assertEquals(ArithmeticException.class, e.getCause().getClass());
		}
	}
}
