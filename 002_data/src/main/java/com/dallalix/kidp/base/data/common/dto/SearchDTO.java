package com.dallalix.kidp.base.data.common.dto;

import lombok.Data;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Search object with paging; pageNo starts at 0, as Spring Data's pages do.
 */
@Data
public class SearchDTO {

    private int pageNo = 0;

    private int pageSize = 10;

    public Pageable toPageable() {
        return PageRequest.of(pageNo, pageSize);
    }
}
