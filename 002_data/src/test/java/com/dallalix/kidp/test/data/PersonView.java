/*
 * Row holder for view statements; age is a Long, unlike Person's Integer.
 */
package com.dallalix.kidp.test.data;

import lombok.Data;

@Data
public class PersonView {
    private String name;
    private Long age;
    private String email;
}
