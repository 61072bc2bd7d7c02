// Stand-in for the maker's web library class of this name, which no registry serves: only the
// members this project calls.
package com.dallalix.ctsp.web.entity.page;

import java.util.List;

import lombok.Data;

@Data
public class PagerResult<T> {

    private List<T> data;
    private int pageNo;
    private int pageSize;
    private int totalPages;
    private long total;
}
