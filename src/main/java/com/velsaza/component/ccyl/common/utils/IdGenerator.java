/*
 * Hands out numeric IDs from one Sequence per pair of data center and worker ID, created on first
 * use and cached for the life of the class. getId looks up or creates the Sequence and returns its
 * nextId, and getIdStr only turns that number into a string.
 */
package com.velsaza.component.ccyl.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Title: IdGenerator Description: sequence Id generator
 *
 */
public class IdGenerator {
    /**
     * Entries are never removed, so each distinct pair keeps its Sequence.
     */
    private static final Map<String, Sequence> SEQUENCE_MAP = new ConcurrentHashMap<>();

    /**
     * Get sequence id by dataCenterId and workerId.
     *
     * @param dataCenterId Data center ID
     * @param workerId     worker ID
     * @return sequence id, long type
     */
    public static long getId(long dataCenterId, long workerId) {
        Sequence sequence = getSequence(dataCenterId, workerId);
        return sequence.nextId();
    }

    public static String getIdStr(long dataCenterId, long workerId) {
        long id = getId(dataCenterId, workerId);
        return String.valueOf(id);
    }

    /**
     * Get sequence id by default dataCenterId and workerId
     *
     * @return long type id
     */
    public static long getId() {
        // The default pair is 0 and 0, stored under key "0-0".
        return getId(0, 0);
    }

    public static String getIdStr() {
        return getIdStr(0, 0);
    }

    private static Sequence getSequence(long dataCenterId, long workerId) {
        String key = generateKey(dataCenterId, workerId);

        // Lookup and insert happen under one lock, so concurrent first calls for the same key
        // share a single Sequence.
        synchronized (SEQUENCE_MAP) {
            Sequence existed = SEQUENCE_MAP.get(key);
            if (null == existed) {
                // The constructor receives the worker ID first, then the data center ID, the
                // reverse of this method's parameters.
                SEQUENCE_MAP.put(key, existed = new Sequence(workerId, dataCenterId));
            }
            return existed;
        }

    }

    private static String generateKey(long dataCenterId, long workerId) {
        // Joined with no extra separator, so data center 1 and worker 2 give "1-2".
        return StringUtils.join(dataCenterId, '-', workerId);
    }
}
