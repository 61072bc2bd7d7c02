/*
 * Lets generic code read and assign an entity's identifier, whose type is given by T.
 */
package com.dallalix.kidp.base.data.common;

public interface IdAware<T> {
    T getId();

    void setId(T id);
}
