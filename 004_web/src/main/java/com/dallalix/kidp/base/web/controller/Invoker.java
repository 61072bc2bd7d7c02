/*
 * Callback that maps a single input value to a result.
 */
package com.dallalix.kidp.base.web.controller;

@FunctionalInterface
public interface Invoker<T, V> {

	/**
	 * invoke
	 * 
	 * @return
	 */
	T invoke(V v);
}
