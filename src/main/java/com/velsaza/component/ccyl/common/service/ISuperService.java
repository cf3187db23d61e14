package com.velsaza.component.ccyl.common.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velsaza.component.ccyl.common.lock.DistributedLock;
import com.velsaza.component.ccyl.common.model.PageRequest;

/**
 * T is the entity type shared with IService. The entity passed in and the Wrapper conditions must
 * target the same table. Each save method comes in two overloads, one with versionNo and one
 * without.
 */
public interface ISuperService<T> extends IService<T> {

	/**
	 * CAS加锁插入表数据并解锁(防止插入重复数据)
	 * @param t 插入的数据
	 * @param distributedLock 分布式锁
	 * @param lockKey 锁的key
	 * @param wrapper 查询语句，返回大于0则视为数据已存在不进行插入
	 * @return
	 */
	boolean saveIdempotency(T t , DistributedLock distributedLock , String lockKey, Wrapper<T> wrapper, String versionNo);

	/**
	 * CAS加锁插入表数据并解锁(防止插入重复数据)~不带版本版本号~
	 * @param t
	 * @param distributedLock
	 * @param lockKey
	 * @param wrapper
	 * @return
	 */
	boolean saveIdempotency(T t , DistributedLock distributedLock , String lockKey, Wrapper<T> wrapper);

	/**
	 * CAS加锁更新表数据并解锁(防止更新重复数据)
	 * @param t 更新的数据
	 * @param distributedLock 分布式锁
	 * @param lockKey 锁的key
	 * @param wrapper 查询语句，返回大于0则视为数据已存在不进行更新
	 * @param versionNo 版本号，进行版本控制
	 * @return
	 */
	boolean saveOrUpdateIdempotency(T t , DistributedLock distributedLock , String lockKey, Wrapper<T> wrapper, String versionNo);

	/**
	 * CAS加锁更新表数据并解锁(防止更新重复数据)~不带版本号~
	 * @param t
	 * @param distributedLock
	 * @param lockKey
	 * @param wrapper
	 * @return
	 */
	boolean saveOrUpdateIdempotency(T t , DistributedLock distributedLock , String lockKey, Wrapper<T> wrapper);


	/**
	 * 根据查询实体条件分页查询数据
	 * @param queryCondition
	 * @param pageRequest
	 * @return
	 */
	IPage<T> selectByCondition2PageData(T queryCondition , PageRequest pageRequest);
}
