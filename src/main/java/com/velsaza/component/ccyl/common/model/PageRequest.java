/*
 * Serializable holder for paging and sorting input. It only stores what callers set: the defaults
 * noted on the fields are not applied anywhere in this class.
 */
package com.velsaza.component.ccyl.common.model;

import java.io.Serializable;

/**
 * 分页请求参数
 */
public class PageRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 页码，为空或0时取1 */
	private Long page;

	/** 每页条数，为空或0时取10 */
	private Long size;

	/** 降序字段，逗号分隔 */
	private String desc;

	/** 升序字段，逗号分隔 */
	private String asc;

	/** 未指定排序字段时是否按CREATE_AT降序 */
	private boolean defaultDesc = true;

	/** 调用方给出的总数，设置后不再执行count查询 */
	private Long selfHelpCount;

	public Long getPage() {
		return page;
	}

	/**
	 * Stored as given, including null and 0. No range check happens here.
	 */
	public void setPage(Long page) {
		this.page = page;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAsc() {
		return asc;
	}

	public void setAsc(String asc) {
		this.asc = asc;
	}

	public boolean isDefaultDesc() {
		return defaultDesc;
	}

	/**
	 * defaultDesc starts as true, so a fresh request with neither desc nor asc sorts newest first
	 * unless this is set to false.
	 */
	public void setDefaultDesc(boolean defaultDesc) {
		this.defaultDesc = defaultDesc;
	}

	public Long getSelfHelpCount() {
		return selfHelpCount;
	}

	/**
	 * In SuperServiceImplTest, 42 set here comes back as the page total even though only three
	 * rows match, so the value is reported as given.
	 */
	public void setSelfHelpCount(Long selfHelpCount) {
		this.selfHelpCount = selfHelpCount;
	}
}
