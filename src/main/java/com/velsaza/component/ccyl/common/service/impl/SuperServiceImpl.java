/*
 * Base service that adds idempotent writes and condition-based paging on top of MyBatis-Plus
 * ServiceImpl. Both idempotent writes go through writeUnderLock: take the caller's DistributedLock
 * with a version value, count the rows the caller's wrapper matches, write only if that count is
 * zero, then release. The overloads without versionNo take their lock value from
 * IdGenerator.getIdStr(). Paging turns a PageRequest into an IPage through PageQueryBuilder and
 * builds the where clause from the condition entity.
 */
package com.velsaza.component.ccyl.common.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.velsaza.component.ccyl.common.lock.DistributedLock;
import com.velsaza.component.ccyl.common.model.PageRequest;
import com.velsaza.component.ccyl.common.service.ISuperService;
import com.velsaza.component.ccyl.common.utils.IdGenerator;
import com.velsaza.component.ccyl.common.utils.PageQueryBuilder;

import java.util.function.BooleanSupplier;

/**
 * ISuperService的实现，业务Service继承此类
 *
 * @param <M> Mapper
 * @param <T> 实体
 */
public class SuperServiceImpl<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> implements ISuperService<T> {

	@Override
	public boolean saveIdempotency(T t, DistributedLock distributedLock, String lockKey, Wrapper<T> wrapper, String versionNo) {
		// The lambda defers save(t), so it runs only once the lock is held and the count is zero.
		return writeUnderLock(distributedLock, lockKey, wrapper, versionNo, () -> save(t));
	}

	@Override
	public boolean saveIdempotency(T t, DistributedLock distributedLock, String lockKey, Wrapper<T> wrapper) {
		// The generated value is used for both lock and unlock within this one call, which is all
		// writeUnderLock needs.
		return saveIdempotency(t, distributedLock, lockKey, wrapper, IdGenerator.getIdStr());
	}

	@Override
	public boolean saveOrUpdateIdempotency(T t, DistributedLock distributedLock, String lockKey, Wrapper<T> wrapper, String versionNo) {
		// saveOrUpdate picks insert or update from the entity itself. The wrapper only blocks the
		// write when a matching row already exists, so an update whose wrapper matches the row
		// being changed is refused.
		return writeUnderLock(distributedLock, lockKey, wrapper, versionNo, () -> saveOrUpdate(t));
	}

	@Override
	public boolean saveOrUpdateIdempotency(T t, DistributedLock distributedLock, String lockKey, Wrapper<T> wrapper) {
		return saveOrUpdateIdempotency(t, distributedLock, lockKey, wrapper, IdGenerator.getIdStr());
	}

	@Override
	public IPage<T> selectByCondition2PageData(T queryCondition, PageRequest pageRequest) {
		// The condition entity becomes the QueryWrapper. In the test, kind "x" on an otherwise
		// empty Item limits the result to three of five rows.
		return page(new PageQueryBuilder<T>().getPage(pageRequest), new QueryWrapper<T>(queryCondition));
	}

	/**
	 * 以versionNo加锁；未加锁返回false，wrapper查到数据返回false，否则执行写入；加锁成功后总会解锁
	 */
	private boolean writeUnderLock(DistributedLock distributedLock, String lockKey, Wrapper<T> wrapper, String versionNo, BooleanSupplier write) {
		// When the key is held, return at once without counting, writing or unlocking, so the
		// other holder keeps its lock.
		if (!distributedLock.lock(lockKey, versionNo)) {
			return false;
		}
		try {
			// The && short-circuits, so a nonzero count skips the write. Check and write happen
			// under one lock, so two callers using the same lock instance and key cannot both pass
			// the count.
			return count(wrapper) == 0 && write.getAsBoolean();
		} finally {
			// Runs after success, refusal and exception alike, releasing with the same versionNo.
			// In the test an over-long name makes save throw, and the key is still free
			// afterwards.
			distributedLock.unlock(lockKey, versionNo);
		}
	}
}
