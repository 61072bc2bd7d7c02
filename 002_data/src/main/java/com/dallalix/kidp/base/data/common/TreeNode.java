/*
 * Gives a node's id and its pid, both as Long values, to code that works with tree nodes.
 */
package com.dallalix.kidp.base.data.common;

public interface TreeNode {
    Long getPid();

    Long getId();
}
