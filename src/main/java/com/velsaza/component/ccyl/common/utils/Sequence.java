/*
 * Thin subclass that only forwards the worker and data centre ids to the MyBatis-Plus sequence,
 * giving this package its own type.
 */
package com.velsaza.component.ccyl.common.utils;

/**
 * Snowflake sequence for one worker in one data centre; the ids come from MyBatis-Plus's
 * sequence, which refuses worker and data centre ids outside 0 to 31.
 */
public class Sequence extends com.baomidou.mybatisplus.core.toolkit.Sequence {

    public Sequence(long workerId, long dataCenterId) {
        super(workerId, dataCenterId);
    }
}
