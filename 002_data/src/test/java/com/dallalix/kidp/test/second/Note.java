/*
 * Minimal JPA entity with a generated Long key and one text column, placed beside
 * SecondConfiguration.
 */
package com.dallalix.kidp.test.second;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Note {
    @Id
    @GeneratedValue
    private Long id;
    private String text;
}
