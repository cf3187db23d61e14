/*
 * Tests that ActiveValidUtil.valid runs bean validation, joins every violation message with
 * semicolons into one BusinessException, and checks only the groups passed in.
 */
package com.velsaza.component.ccyl.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velsaza.component.ccyl.common.exception.BusinessException;

import java.util.Arrays;
import java.util.HashSet;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.junit.Test;

public class ActiveValidUtilTest {

	interface Strict {}

	public static class Req {
		@NotNull(message = "name required")
		String name;
		/**
		 * age defaults to 0, so a new Req breaks this rule.
		 */
		@Min(value = 1, message = "age too small")
		int age;
		/**
		 * This rule is in the Strict group only, so default validation ignores a null code.
		 */
		@NotBlank(message = "code required", groups = Strict.class)
		String code;
	}

	@Test
	public void allMessagesJoinedAndGroupsHonoured() {
		Req req = new Req();
		// Messages are compared as a set because the order of violations is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("name required", "age too small")), messages(req));

		req.name = "n";
		req.age = 3;
		// Passes without an exception: name and age now hold, and code is not checked without
		// Strict.
		ActiveValidUtil.valid(req);
		// With only Strict given, name and age are skipped because their rules sit in the default
		// group.
		assertEquals(new HashSet<>(Arrays.asList("code required")), messages(req, Strict.class));
	}

	private static HashSet<String> messages(Object bean, Class<?>... groups) {
		try {
			ActiveValidUtil.valid(bean, groups);
			fail();
			return null;
		} catch (BusinessException e) {
			// Splitting on ; recovers each message.
			return new HashSet<>(Arrays.asList(e.getMessage().split(";")));
		}
	}
}
