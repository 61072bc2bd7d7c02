/*
 * Registers a CodeGenController, built with its no-argument constructor, as a Spring bean only
 * when the context has no bean of that type yet.
 */
package com.dallalix.kidp.base.codegen;

import com.dallalix.kidp.base.codegen.controller.CodeGenController;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CodeGenConfiguation {

    @Bean
    @ConditionalOnMissingBean
    public CodeGenController codeGenController() {
        return new CodeGenController();
    }

}
