package com.dallalix.kidp.base.web.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Nests a flat list of nodes into a tree.
 */
public class TreeUtil {

    private TreeUtil() {
    }

    /**
     * Puts each node under its parent's childrenKey; a node whose parent is not in the list is a
     * root.
     */
    public static JSONArray listToTree(JSONArray list, String idKey, String pidKey, String childrenKey) {
        Map<String, JSONObject> nodes = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            nodes.put(list.getJSONObject(i).getString(idKey), list.getJSONObject(i));
        }
        JSONArray roots = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject node = list.getJSONObject(i);
            JSONObject parent = nodes.get(node.getString(pidKey));
            if (parent == null) {
                roots.add(node);
            } else {
                if (parent.getJSONArray(childrenKey) == null) {
                    parent.put(childrenKey, new JSONArray());
                }
                parent.getJSONArray(childrenKey).add(node);
            }
        }
        return roots;
    }
}
