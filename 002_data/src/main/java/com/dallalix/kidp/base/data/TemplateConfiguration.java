/*
 * Registers the template engine and signature beans and component-scans
 * com.dallalix.kidp.base.data.common. Every Velocity Directive bean is handed to
 * TemplateEngineHolder. The VelocityEngine bean is taken from that holder rather than built on its
 * own. Each bean backs off when the context already defines a bean of its type.
 */
package com.dallalix.kidp.base.data;

import com.dallalix.kidp.base.data.common.jpql.TemplateEngineHolder;
import com.dallalix.kidp.base.data.common.signature.DefaultSignatureHandler;
import com.dallalix.kidp.base.data.common.signature.SignatureEntityListener;
import com.dallalix.kidp.base.data.common.signature.SignatureProperties;

import java.util.List;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.directive.Directive;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {
        "com.dallalix.kidp.base.data.common"
})
@EnableConfigurationProperties(SignatureProperties.class)
public class TemplateConfiguration {

    @Bean
    @ConditionalOnMissingBean(TemplateEngineHolder.class)
    TemplateEngineHolder templateEngineHolder(
            @Autowired List<Directive> list
    ) {
        // The list holds every Directive bean in the context, so adding a directive only requires
        // declaring it as a bean.
        return new TemplateEngineHolder(list);
    }

    @Bean
    @ConditionalOnMissingBean(VelocityEngine.class)
    VelocityEngine velocityEngine(@Autowired TemplateEngineHolder holder) {
        return holder.getVelocityEngine();
    }


    // The method name fixes the bean name signatureEntityListener. DataConfiguration's dataSource
    // depends on that name, so renaming the method breaks startup ordering.
    @Bean
    @ConditionalOnMissingBean
    SignatureEntityListener signatureEntityListener() {
        return new SignatureEntityListener();
    }


    @Bean
    @ConditionalOnMissingBean
    DefaultSignatureHandler signatureHandler() {
        return new DefaultSignatureHandler();
    }

}
