/*
 * Invoker taking the String-keyed scratch map that AbstractController.invoke supplies.
 */
package com.dallalix.kidp.base.web.controller;

import java.util.Map;

public interface MapInvoker<T> extends Invoker<T, Map<String, Object>> {

}
