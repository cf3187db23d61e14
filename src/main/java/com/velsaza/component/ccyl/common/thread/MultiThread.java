/*
 * Runs invoke once per list element, each on its own new thread, and gathers the results. start
 * launches every thread first, then waits on the FutureTasks in list order, so results line up
 * with the data whichever thread finishes first. The list is walked again on every start, so one
 * instance can be started more than once.
 */
package com.velsaza.component.ccyl.common.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * 多线程处理：每条数据在自己的线程中执行invoke，结果按数据顺序返回
 *
 * @param <D> 数据类型
 * @param <R> 结果类型
 */
public abstract class MultiThread<D, R> {

	private final List<D> datas;

	public MultiThread(List<D> datas) {
		this.datas = datas;
	}

	/**
	 * 处理一条数据
	 * @param currentThread 数据在列表中的下标
	 * @param data 数据
	 * @return 结果
	 */
	public abstract R invoke(int currentThread, D data);

	/**
	 * 启动多线程并等待全部完成
	 * @param daemon 工作线程是否为守护线程（守护线程不阻止JVM退出）
	 * @return 按数据顺序排列的结果
	 * @throws Exception 任一invoke失败时抛出ExecutionException，等待被中断时抛出InterruptedException
	 */
	public List<R> start(boolean daemon) throws Exception {
		List<FutureTask<R>> tasks = new ArrayList<FutureTask<R>>(datas.size());
		for (int i = 0; i < datas.size(); i++) {
			final int currentThread = i;
			final D data = datas.get(i);
			// The index and element are copied into final locals so each lambda captures its own
			// pair rather than the loop variable.
			FutureTask<R> task = new FutureTask<R>(() -> invoke(currentThread, data));
			// There is no pool: a list of n items starts n threads at once, each named by its
			// index.
			Thread thread = new Thread(task, "multi-thread-" + i);
			thread.setDaemon(daemon);
			thread.start();
			tasks.add(task);
		}
		List<R> results = new ArrayList<R>(tasks.size());
		for (FutureTask<R> task : tasks) {
			// get blocks until that task ends. The first failure in list order is rethrown as
			// ExecutionException and later results are not collected, although their threads keep
			// running.
			results.add(task.get());
		}
		return results;
	}
}
