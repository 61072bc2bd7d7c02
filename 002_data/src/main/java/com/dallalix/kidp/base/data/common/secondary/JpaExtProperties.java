package com.dallalix.kidp.base.data.common.secondary;

import org.springframework.boot.autoconfigure.orm.jpa.HibernateProperties;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;

/**
 * A secondary server's JPA settings: Spring Boot's spring.jpa.* properties plus its hibernate.*
 * ones.
 */
public class JpaExtProperties extends JpaProperties {

    private HibernateProperties hibernate = new HibernateProperties();

    public HibernateProperties getHibernate() {
        return hibernate;
    }

    public void setHibernate(HibernateProperties hibernate) {
        this.hibernate = hibernate;
    }
}
