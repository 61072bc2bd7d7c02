/*
 * Request form of Item carrying its id; validation rejects a blank name with the message the tests
 * expect.
 */
package com.dallalix.kidp.test.web;

import com.dallalix.kidp.base.data.common.IdAware;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ItemDTO implements IdAware<Long> {
    private Long id;
    @NotBlank(message = "name is required")
    private String name;
    private Long parentId;
    private Integer qty;
}
