/*
 * Checks an object's Bean Validation constraints with Hibernate Validator, optionally limited to
 * the given groups, and throws BusinessException carrying every violation message joined by
 * semicolons when any constraint fails.
 */
package com.velsaza.component.ccyl.common.utils;

import com.google.common.collect.Lists;
import com.velsaza.component.ccyl.common.exception.BusinessException;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.validator.HibernateValidator;

/**
 * req参数校验工具类
 */
public class ActiveValidUtil {

	/**
	 * Only static methods are used; the class is never instantiated.
	 */
	private ActiveValidUtil() {}

	/**
	 * 校验req请求中的 param参数
	 * @param targetObj     请求传过来的参数，可能是req、可能是其它字符串等
	 * @param groups  可选的校验组，用此参数即可执行校验注解中的groups条件
	 */
  	public static void valid(Object targetObj, Class<?>... groups) {
		// 验证后的提示信息，存放的集合
		List<String> validMessageList = Lists.newArrayList();

		// failFast 遇到第一条不符合的->快速失败 ~默认为false
		ValidatorFactory validatorFactory = Validation.byProvider(HibernateValidator.class)
				.configure().failFast(false).buildValidatorFactory();

		// validator未实例化的，即Validator默认实例化
		javax.validation.Validator validator = validatorFactory.getValidator();

		// 校验入参对象中标注的注解
		Set<ConstraintViolation<Object>> set = validator.validate(targetObj, groups);

		// 未通过校验的元素，进行提示信息的打印
		for (ConstraintViolation<Object> constraintViolation : set) {
			validMessageList.add(constraintViolation.getMessage());
		}

		// With no violations the method returns normally; example: messages "name required" and
		// "age too small" give "name required;age too small", in the order the violation set
		// yields them.
		if (CollectionUtils.isNotEmpty(validMessageList)) {
			// 校验失败时抛出BusinessException，提示信息以分号拼接
			throw new BusinessException(String.join(";", validMessageList));
		}
	}

}
