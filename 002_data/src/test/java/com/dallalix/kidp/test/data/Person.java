/*
 * A test entity with a name, age and email whose id and audit fields come from CompositeEntity;
 * of() builds an unsaved instance.
 */
package com.dallalix.kidp.test.data;

import com.dallalix.kidp.base.data.common.entity.CompositeEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Person extends CompositeEntity {
    private String name;
    private Integer age;
    private String email;

    public static Person of(String name, Integer age) {
        Person person = new Person();
        person.setName(name);
        person.setAge(age);
        person.setEmail(name + "@example.com");
        return person;
    }
}
