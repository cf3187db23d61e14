/*
 * An in-memory compare-and-set lock. One concurrent map ties each key to the value that holds it,
 * and both operations are single atomic map calls, so no extra synchronisation is needed.
 */
package com.velsaza.component.ccyl.common.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * CAS锁：key空闲时才能以某个值加锁，只有持有相同值才能解锁。
 * Locks are held in this instance, so every caller that must exclude the others shares one
 * instance; a lock shared across processes overrides lock and unlock with the same contract.
 */
public class DistributedLock {

	private final ConcurrentMap<String, String> locks = new ConcurrentHashMap<String, String>();

	/**
	 * 加锁
	 * @param lockKey 锁的key
	 * @param value 锁的值（版本号）
	 * @return key空闲并加锁成功时为true
	 */
	public boolean lock(String lockKey, String value) {
		// putIfAbsent returns null only when the key had no value. A second lock call on a held
		// key therefore fails even with the same value, so the lock is not reentrant.
		return null == locks.putIfAbsent(lockKey, value);
	}

	/**
	 * 解锁
	 * @param lockKey 锁的key
	 * @param value 加锁时的值
	 * @return 值相同并解锁成功时为true
	 */
	public boolean unlock(String lockKey, String value) {
		// The two-argument remove releases only when the mapped value equals value. A wrong value
		// or a free key returns false and leaves the map unchanged.
		return locks.remove(lockKey, value);
	}
}
