/*
 * Keeps application-wide template variables that the audit listener copies into each event's
 * Velocity context. The first value registered for a key wins, and apply never overwrites a
 * variable the event already set.
 */
package com.dallalix.kidp.base.web.audit.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.velocity.VelocityContext;
import org.springframework.stereotype.Component;

/**
 * 审计参数注册，用于在模板中输出各类全局变量参考
 */
@Component
public class AuditParameterRegister {

    private Map<String, Object> globalVars = new ConcurrentHashMap<>();

    public void addGlobalVar(String key, Object value) {
        // A repeated key is ignored; add("x", 1) then add("x", 2) keeps 1.
        if (globalVars.containsKey(key)){
            return;
        }
        globalVars.put(key, value);
    }

    public void apply(VelocityContext velocityContext){
        for (String key : globalVars.keySet()) {
            if (velocityContext.internalContainsKey(key)){
                continue;
            }
            velocityContext.put(key, globalVars.get(key));
        }
    }
}
