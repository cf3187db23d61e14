/*
 * Integration tests for SuperServiceImpl against an in-memory H2 database, wired through Spring,
 * MyBatis-Plus and its pagination interceptor. Each test gets a fresh context and table, plus one
 * DistributedLock shared by the service calls and the test's own probes. The tests check that
 * idempotent saves write once, refuse when the key is held or the wrapper matches, and always free
 * the lock. They also check that paging filters by the condition entity, sorts, and reports a
 * caller-given total.
 */
package com.velsaza.component.ccyl.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.velsaza.component.ccyl.common.lock.DistributedLock;
import com.velsaza.component.ccyl.common.model.PageRequest;
import com.velsaza.component.ccyl.common.service.impl.SuperServiceImpl;

import java.util.Date;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SuperServiceImplTest {

	@TableName("ITEM")
	public static class Item {
		/**
		 * IdType.AUTO leaves the id to the AUTO_INCREMENT column and fills it back into the entity
		 * after insert, which the update test relies on.
		 */
		@TableId(type = IdType.AUTO)
		public Long id;
		public String name;
		public String kind;
		/**
		 * Maps to the CREATE_AT column, which the default descending sort uses.
		 */
		public Date createAt;

		static Item of(String name, String kind, long createAt) {
			Item item = new Item();
			item.name = name;
			item.kind = kind;
			item.createAt = new Date(createAt);
			return item;
		}
	}

	public interface ItemMapper extends BaseMapper<Item> {
	}

	public static class ItemService extends SuperServiceImpl<ItemMapper, Item> {
	}

	@Configuration
	static class Config {
		@Bean
		DataSource dataSource() {
			// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so
			// the table created here survives.
			DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:super;DB_CLOSE_DELAY=-1", "sa", "");
			// NAME holds at most 10 characters; the failing-save case relies on this to make the
			// insert throw.
			new JdbcTemplate(dataSource).execute("CREATE TABLE ITEM (ID BIGINT AUTO_INCREMENT PRIMARY KEY,"
					+ " NAME VARCHAR(10), KIND VARCHAR(10), CREATE_AT TIMESTAMP)");
			return dataSource;
		}

		@Bean
		SqlSessionFactory sqlSessionFactory(DataSource dataSource) throws Exception {
			MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
			factory.setDataSource(dataSource);
			// The pagination interceptor adds the limit and the count query to page calls.
			factory.setPlugins(new Interceptor[] {new PaginationInterceptor()});
			return factory.getObject();
		}

		@Bean
		MapperFactoryBean<ItemMapper> itemMapper(SqlSessionFactory sqlSessionFactory) {
			// Turns the mapper interface into a bean backed by the session factory, for the
			// inherited service code to use.
			MapperFactoryBean<ItemMapper> mapper = new MapperFactoryBean<>(ItemMapper.class);
			mapper.setSqlSessionFactory(sqlSessionFactory);
			return mapper;
		}

		@Bean
		ItemService itemService() {
			return new ItemService();
		}
	}

	private AnnotationConfigApplicationContext context;
	private ItemService service;
	/**
	 * Not a bean: the same instance is passed to every service call and used by assertLockFree.
	 */
	private final DistributedLock lock = new DistributedLock();

	@Before
	public void setUp() {
		context = new AnnotationConfigApplicationContext(Config.class);
		service = context.getBean(ItemService.class);
	}

	@After
	public void tearDown() {
		// Dropping the table lets the next test's context create it again in the same kept-alive
		// database, where CREATE TABLE would otherwise fail.
		new JdbcTemplate(context.getBean(DataSource.class)).execute("DROP TABLE ITEM");
		context.close();
	}

	private static QueryWrapper<Item> byName(String name) {
		return new QueryWrapper<Item>().eq("NAME", name);
	}

	private void assertLockFree(String key) {
		// Taking and releasing the key with another value shows that nobody holds it; a leaked
		// lock would make lock return false.
		assertTrue(lock.lock(key, "probe"));
		assertTrue(lock.unlock(key, "probe"));
	}

	@Test
	public void saveIdempotencyInsertsOnceUnderLock() {
		// The four-argument overload generates its own lock value.
		assertTrue(service.saveIdempotency(Item.of("a", "k", 1), lock, "item:a", byName("a")));
		assertLockFree("item:a");
		// Row "a" now exists, so the count check refuses this save even though the lock is free.
		assertFalse(service.saveIdempotency(Item.of("a", "k", 2), lock, "item:a", byName("a"), "v1"));
		assertLockFree("item:a");
		assertEquals(1, service.count(byName("a")));

		// Holding item:b with another value makes the service's lock fail, so nothing is written.
		// The test's own lock stays in place until it is released with its own value.
		assertTrue(lock.lock("item:b", "other"));
		assertFalse(service.saveIdempotency(Item.of("b", "k", 1), lock, "item:b", byName("b"), "v2"));
		assertEquals(0, service.count(byName("b")));
		assertTrue(lock.unlock("item:b", "other"));

		try {
			// The 13-character name overflows VARCHAR(10), so save throws, and the finally in
			// writeUnderLock must still unlock.
			service.saveIdempotency(Item.of("name-too-long", "k", 1), lock, "item:c", byName("name-too-long"), "v3");
			fail();
		} catch (RuntimeException expected) {
			assertLockFree("item:c");
		}
	}

	@Test
	public void saveOrUpdateIdempotencyUpdatesOnlyWhenWrapperFindsNothing() {
		Item item = Item.of("a", "k", 1);
		// Plain save assigns the id, so saveOrUpdate later updates this row instead of inserting.
		service.save(item);
		item.name = "b";
		// No row is named b yet, so the rename to b goes through.
		assertTrue(service.saveOrUpdateIdempotency(item, lock, "item", byName("b")));
		assertEquals("b", service.getById(item.id).name);
		item.name = "c";
		// The row is now named b, so the wrapper matches and the rename to c is refused.
		assertFalse(service.saveOrUpdateIdempotency(item, lock, "item", byName("b"), "v1"));
		assertEquals("b", service.getById(item.id).name);
		// Still one row, so the earlier call updated rather than inserted.
		assertEquals(1, service.count());
		assertLockFree("item");
	}

	@Test
	public void selectByCondition2PageDataPagesAndSorts() {
		// Rows are inserted out of order so that the sort, not insertion order, decides the
		// results.
		service.save(Item.of("c", "x", 3000));
		service.save(Item.of("a", "x", 1000));
		service.save(Item.of("e", "y", 5000));
		service.save(Item.of("b", "x", 2000));
		service.save(Item.of("d", "y", 4000));
		Item condition = new Item();
		condition.kind = "x";

		PageRequest request = new PageRequest();
		// Page 2 of size 2 over the three x rows, sorted by NAME as a, b, c, holds only c.
		request.setPage(2L);
		request.setSize(2L);
		request.setAsc("NAME");
		IPage<Item> page = service.selectByCondition2PageData(condition, request);
		// The total counts every matching row, not just those on the page.
		assertEquals(3, page.getTotal());
		assertEquals("c", names(page));

		// An empty condition and a default request return all five rows. With no sort fields, the
		// default descending sort on CREATE_AT orders them e to a.
		IPage<Item> newestFirst = service.selectByCondition2PageData(new Item(), new PageRequest());
		assertEquals("edcba", names(newestFirst));

		// With a caller total set, 42 is reported although only three rows match.
		request.setSelfHelpCount(42L);
		assertEquals(42, service.selectByCondition2PageData(condition, request).getTotal());
	}

	private static String names(IPage<Item> page) {
		// Joins the record names so that their order shows in one string.
		return page.getRecords().stream().map(item -> item.name).collect(Collectors.joining());
	}
}
