/*
 * Turns a PageRequest into a MyBatis-Plus page. Page number and size default to 1 and 10, and sort
 * columns come from comma-separated desc and asc strings. A caller-supplied total can replace the
 * count query.
 */
package com.velsaza.component.ccyl.common.utils;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.velsaza.component.ccyl.common.model.PageRequest;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PageQueryBuilder<T> {

    public IPage<T> getPage(PageRequest pageRequest) {

        long curPage = 1L;
        long limit = 10L;

        // Null or zero keeps the default, so page 0 means page 1; other values, negatives
        // included, pass through unchanged.
        if (Objects.nonNull(pageRequest.getPage()) && pageRequest.getPage() != 0) {
            curPage = pageRequest.getPage();
        }
        if (Objects.nonNull(pageRequest.getSize()) && pageRequest.getSize() != 0) {
            limit = pageRequest.getSize();
        }
        Page<T> page = new Page<T>(curPage, limit);
        String desc = pageRequest.getDesc();
        String asc = pageRequest.getAsc();
        boolean isSet = false;
        // Desc and asc are independent, so both lists can be set on the same page; e.g. desc "a,b"
        // with asc "c" sets both.
        if (StringUtils.isNotBlank(desc)) {
            page.setDescs(CcylStringUtil.splitByComma(desc));
            isSet = true;
        }
        if (StringUtils.isNotBlank(asc)) {
            page.setAscs(CcylStringUtil.splitByComma(asc));
            isSet = true;
        }
        //若未获得排序字段则按照创建时间降序排序
        if (!isSet && pageRequest.isDefaultDesc()) {
            page.setDesc("CREATE_AT");
        }
        if (null != pageRequest.getSelfHelpCount()) {
            // With a known total, the page skips its own count query and reports this number as
            // the total.
            page.setSearchCount(false);
            page.setTotal(pageRequest.getSelfHelpCount());
        }
        return page;

    }

}
