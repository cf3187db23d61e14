/*
 * Checks that IdGenerator hands out strictly rising, unique ids, both in a single thread and
 * across four threads sharing one argument pair. It also checks that a worker argument of 32 is
 * refused.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class IdGeneratorTest {

	@Test
	public void idsAreUniqueAndRising() throws Exception {
		long last = IdGenerator.getId();
		for (int i = 0; i < 10000; i++) {
			long id = IdGenerator.getId();
			assertTrue(id > last);
			last = id;
		}
		assertTrue(Long.parseLong(IdGenerator.getIdStr()) > last);
		// Swapping the two arguments must change the 10-bit field at shift 12 (mask 0x3FF), so the
		// arguments must not both feed that field in the same way.
		assertNotEquals((IdGenerator.getId(1, 2) >> 12) & 0x3FF, (IdGenerator.getId(2, 1) >> 12) & 0x3FF);

		Set<Long> ids = ConcurrentHashMap.newKeySet();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int t = 0; t < 4; t++) {
			pool.execute(() -> {
				for (int i = 0; i < 5000; i++) {
					ids.add(IdGenerator.getId(3, 3));
				}
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		// 4 threads × 5000 calls = 20000, so a smaller set means two threads got the same id.
		assertEquals(20000, ids.size());
	}

	@Test
	public void outOfRangeWorkerIsRefused() {
		try {
			// 32 is out of range, so the call must throw before fail() is reached.
			IdGenerator.getId(0, 32);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("worker Id"));
		}
	}
}
