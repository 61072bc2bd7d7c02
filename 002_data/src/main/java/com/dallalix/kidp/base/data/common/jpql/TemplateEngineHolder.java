package com.dallalix.kidp.base.data.common.jpql;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.log.NullLogChute;

/**
 * Holds the Velocity engine that renders JPQL statements, with every given directive registered.
 * Velocity makes its own directive instances, so each directive needs a no-argument constructor.
 */
public class TemplateEngineHolder {

    private final VelocityEngine velocityEngine = new VelocityEngine();

    public TemplateEngineHolder(List<Directive> directives) {
        velocityEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        velocityEngine.setProperty("userdirective",
                directives.stream().map(directive -> directive.getClass().getName()).collect(Collectors.joining(",")));
        velocityEngine.init();
    }

    public VelocityEngine getVelocityEngine() {
        return velocityEngine;
    }
}
