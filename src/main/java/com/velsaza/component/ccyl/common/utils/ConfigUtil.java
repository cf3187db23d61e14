/*
 * Loads properties resources into one static cache that every lookup reads, so values are shared
 * by all instances and callers. Spring injects the resource list, then afterPropertiesSet loads it
 * once and schedules a reload every scanPeriod seconds until destroy stops the executor. Each
 * reload reads all resources into a new Properties, merges it into the cache and drops keys no
 * longer present. Lookups check JVM system properties before the cache, and the typed getters
 * either throw or fall back to a default.
 */
package com.velsaza.component.ccyl.common.utils;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * 配置文件工具类
 *
 * 使用方法：
 * 	在xml文件中配置实例化这个类，并且注入路径
 *
 *		<!-- 初始化加载config文件 -->
 *		<bean class="com.velsaza.component.ccyl.common.utils.ConfigUtil">
 *			<property name="resources">
 *				<list>
 *					<!-- 基本配置信息 -->
 *					<value>classpath:config/base.properties</value>
 *				</list>
 *			</property>
 *		</bean>
 *
 * 可选设置：
 *	1. 自动加载间隔时间：setScanPeriod
 *	2. 项目路径：setProjectDir
 *
 * 注意：xml版本的会在spring生命周期内生效
 */
public class ConfigUtil implements InitializingBean, DisposableBean{

	private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

	/*
	 * 容器类
	 */
	private static final Holder HOLDER = new Holder();

	/**静态变量： 网络目录的名称 */
	private static final String WEB_DIR = "WEB-INF";

	/** 定时刷新任务，随bean销毁而停止 */
	private ScheduledExecutorService service;

	/**
	 * 设置自动加载配置的时间，单位秒。
	 *
	 * @param scanPeriod
	 */
	public static void setScanPeriod(final int scanPeriod) {
		// Read only when afterPropertiesSet schedules the task, so it must be set before that;
		// zero or a negative value makes scheduleAtFixedRate throw IllegalArgumentException.
		HOLDER.scanPeriod = scanPeriod;
	}
	
	/**
	 * 设置项目路径
	 * @param dir
	 */
	public static void setProjectDir(final String dir) {
		// A non-blank value set here stops refresh from deriving the directory from a WEB-INF
		// path.
		HOLDER.projectDir = dir;
	}
	
	/**
	 * 设置配置资源文件列表
	 *
	 * @param resources
	 */
	public static void setResources(final List<Resource> resources) {
		// Appends rather than replaces, so repeated calls accumulate; resources load in list
		// order, and a later one overrides an earlier one's keys.
		HOLDER.init(resources);
	}

	/**
	 * 容器类
	 *
	 */
	private static class Holder implements Serializable {
		
		/** 序列版本号 */
		private static final long serialVersionUID = 8486281689361624715L;

		/** 资源配置文件 */
		private List<Resource> resources = new ArrayList<Resource>();
		
		/** 配置文件缓存 */
		private Properties properties = new Properties();
		
		/** 项目路径 */
		private String projectDir = "";
		
		/** 自动扫读间隔时间，默认3分钟 */
		private int scanPeriod = 180;

		/** 添加资源配置文件 */
		public void init(final List<Resource> resources) {
			this.resources.addAll(resources);
		}
		
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Holder [resources=");
			builder.append(resources);
			builder.append(", properties=");
			builder.append(properties);
			builder.append(", projectDir=");
			builder.append(projectDir);
			builder.append(", scanPeriod=");
			builder.append(scanPeriod);
			builder.append("]");
			return builder.toString();
		}
		
	}

	/**
	 * 内部获取属性值方法：先获取系统属性，如果没有，再从资源文件中获取
	 *
	 * @param key
	 * @return
	 */
	private static String getValue(final String key) {
		// Example: starting the JVM with -Dpool.size=8 makes pool.size read 8 even if a loaded
		// file says 4.
		final String systemProperty = System.getProperty(key);
		if (systemProperty != null) {
			return systemProperty;
		}
		if (HOLDER.properties.containsKey(key)) {
			return HOLDER.properties.getProperty(key);
		}
		return null;
	}

	/**
	 * 获取属性值（必须存在该属性）
	 *
	 * @param key
	 *            属性key
	 * @return
	 * @throws NoSuchElementException
	 */
	public static String getProperty(final String key) {
		final String value = getValue(key);
		if (value == null) {
			throw new NoSuchElementException();
		}
		return value;
	}

	/**
	 * 获取属性值
	 *
	 * @param key
	 *            属性key
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static String getProperty(final String key, final String defaultValue) {
		final String value = getValue(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * 获取整型值（必须存在该属性）
	 *
	 * @param key
	 *            属性key
	 * @return
	 * @throws NoSuchElementException
	 */
	public static Integer getInteger(final String key) {
		final String value = getValue(key);
		if (value == null) {
			throw new NoSuchElementException();
		}
		// isDigits accepts only the characters 0 to 9, so "-5" or " 5" end in ClassCastException,
		// and a digit string beyond int range makes Integer.valueOf throw NumberFormatException.
		if (NumberUtils.isDigits(value)) {
			return Integer.valueOf(value);
		}
		throw new ClassCastException("Invalid digits!");
	}

	/**
	 * 获取整型值
	 *
	 * @param key
	 *            属性key
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static Integer getInteger(final String key, final Integer defaultValue) {
		Integer value = null;
		try {
			// Any failure, whether a missing key or a malformed value, yields the default.
			value = getInteger(key);
		} catch (final Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * 获取双精度值（必须存在该属性）
	 *
	 * @param key
	 *            属性key
	 * @return
	 * @throws NoSuchElementException
	 */
	public static Double getDouble(final String key) {
		final String value = getValue(key);
		if (value == null) {
			throw new NoSuchElementException();
		}
		if (NumberUtils.isNumber(value)) {
			return Double.valueOf(value);
		}
		throw new ClassCastException("Invalid number!");
	}

	/**
	 * 获取双精度值
	 *
	 * @param key
	 *            属性key
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static Double getDouble(final String key, final Double defaultValue) {
		Double value = null;
		try {
			value = getDouble(key);
		} catch (final Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * 获取布尔值（必须存在该属性）
	 *
	 * @param key
	 *            属性key
	 * @return
	 * @throws NoSuchElementException
	 */
	public static Boolean getBoolean(final String key) {
		final String value = getValue(key);
		if (value == null) {
			throw new NoSuchElementException();
		}
		// BooleanUtils.toBoolean reads values such as true, on or yes, ignoring case, as true and
		// any other text as false, so only a missing key throws.
		return BooleanUtils.toBoolean(value);
	}

	/**
	 * 获取布尔值
	 *
	 * @param key
	 *            属性key
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static Boolean getBoolean(final String key, final boolean defaultValue) {
		Boolean value = null;
		try {
			// A present value always converts, so the default applies only when the key is absent.
			value = getBoolean(key);
		} catch (final Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * 获取项目路径
	 *
	 * @return
	 * @deprecated
	 */
	@Deprecated
	public static String getWebInfDir() {
		return HOLDER.projectDir;
	}

	/**
	 * 获取项目路径
	 *
	 * @return
	 */
	public static String getProjectDir() {
		return HOLDER.projectDir;
	}
	
	public static Set<Map.Entry<String, String>> entrySet(){
		// Copies into a new map, so changes to the returned set do not reach the cache; a null key
		// or value would become an empty string.
		final Map<String, String> properties = Maps.newHashMapWithExpectedSize(HOLDER.properties.size());
		for(final Map.Entry<Object, Object> entry : HOLDER.properties.entrySet()){
			final String key = null != entry.getKey()? entry.getKey().toString() : "";
			final String val = null != entry.getValue()? entry.getValue().toString() : "";
			properties.put(key, val);
		}
		return properties.entrySet();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The first load runs on the calling thread, so an unreadable resource fails bean
		// initialisation, while later reloads only log. The first scheduled reload comes one
		// period after start, 180 seconds by default.
		refresh();
		service = Executors.newSingleThreadScheduledExecutor();
		service.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					// Only IOException is caught here; under scheduleAtFixedRate, an unchecked
					// exception leaving run would suppress all later runs.
					refresh();
				} catch (final IOException e) {
					LOG.error("Timed task execution failed!", e);
				}
			}
		}, HOLDER.scanPeriod, HOLDER.scanPeriod, TimeUnit.SECONDS);
	}

	@Override
	public void destroy() {
		// shutdownNow also interrupts a reload that is in progress.
		service.shutdownNow();
	}

	/**
	 * 加载文件
	 *
	 * @throws IOException
	 */
	private void refresh() throws IOException {
		// Loading into a fresh object first means a failure on any resource leaves the cache
		// untouched, because the merge below runs only after every resource has been read.
		final Properties properties = new Properties();
		for (final Resource resource : HOLDER.resources) {
			InputStream inStream = null;
			try {
				inStream = resource.getInputStream();
				properties.load(inStream);
				// Only a resource backed by a file has a path; an entry inside a jar gives "".
				final String path = resource.isFile() ? resource.getFile().getAbsolutePath() : "";
				// 满足多模块调用项目
				final int pos = StringUtils.indexOf(path, WEB_DIR);
				// Example: a resource at /srv/app/WEB-INF/classes/config/base.properties sets the
				// directory to /srv/app/ when none is set yet.
				if (StringUtils.isBlank(HOLDER.projectDir) && pos != -1) {
					HOLDER.projectDir = StringUtils.substring(path, 0, pos);
				}
			} catch (final IOException e) {
				// Rethrowing ends the loop, so the remaining resources are not read in this pass.
				throw new IOException(e);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		// The cache is updated in place: new and changed values are merged first, then stale keys
		// are removed, so a concurrent reader may briefly see a removed key. Example: cache {a, b}
		// and fresh load {a} leave {a} holding the new value of a.
		HOLDER.properties.putAll(properties);
		final Set<Map.Entry<Object, Object>> configSet = HOLDER.properties.entrySet();
		final Iterator<Map.Entry<Object, Object>> iterator = configSet.iterator();
		// 删除不存在的属性值
		while (iterator.hasNext()) {
			final Map.Entry<Object, Object> entry = iterator.next();
			if (properties.containsKey(entry.getKey())) {
				continue;
			}
			iterator.remove();
		}
	}
}
