/*
 * Copies a Spring Data Page's content, page number, page size, total pages and element total into
 * a PagerResult.
 */
package com.dallalix.kidp.base.web.utils;

import com.dallalix.ctsp.web.entity.page.PagerResult;

import org.springframework.data.domain.Page;

public class PagerResultUtils {

    private PagerResultUtils() {
    }

    public static <T> PagerResult<T> toPagerResult(Page<T> page) {
        PagerResult<T> pagerResult = new PagerResult<>();
        pagerResult.setData(page.getContent());
        // Spring Data page numbers start at zero, and are copied unchanged.
        pagerResult.setPageNo(page.getNumber());
        pagerResult.setPageSize(page.getSize());
        pagerResult.setTotalPages(page.getTotalPages());
        pagerResult.setTotal(page.getTotalElements());
        return pagerResult;
    }
}
