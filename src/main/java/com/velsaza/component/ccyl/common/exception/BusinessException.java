/*
 * Unchecked, so service code can throw it without declaring it; only a message is kept, with no
 * cause attached.
 */
package com.velsaza.component.ccyl.common.exception;

/**
 * 业务异常，携带给调用方的提示信息
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
