/*
 * Adjusts multipart upload beans as Spring creates them, using the spring.servlet.multipart
 * settings bound fresh from the environment on every call. When uploads are enabled, a bean named
 * multipartResolver is swapped for a StandardServletMultipartResolver. Any CustomMultipartResolver
 * gets its size limits and lazy mode from the same settings. setEnvironment must run before
 * postProcessBeforeInitialization, because binding reads the environment's property sources.
 */
package com.dallalix.kidp.base.web.processor;

import com.dallalix.ctsp.starter.springboot.resolver.CustomMultipartResolver;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * 处理文件上传配置
 */
@Configuration
public class MultiPartPostBeanProcessor implements BeanPostProcessor, EnvironmentAware {

    private ConfigurableEnvironment environment;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        MultipartProperties properties = getMultipartProperties();

        // This branch wins over the next one even when the bean is also a CustomMultipartResolver.
        // The original bean is discarded, and only the lazy flag is carried over.
        if (beanName.equals("multipartResolver") && properties.getEnabled()){

            StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();
            multipartResolver.setResolveLazily(properties.isResolveLazily());

            return multipartResolver;

        }  else if (bean instanceof CustomMultipartResolver) {
            CustomMultipartResolver customMultipartResolver = (CustomMultipartResolver)bean;
            // toBytes turns a size such as 10MB into 10485760. The request limit becomes the
            // overall cap and the file limit becomes the per-file cap.
            customMultipartResolver.setMaxUploadSize(properties.getMaxRequestSize().toBytes());
            customMultipartResolver.setResolveLazily(properties.isResolveLazily());
            customMultipartResolver.setMaxUploadSizePerFile(properties.getMaxFileSize().toBytes());
        }

        return bean;
    }

    private MultipartProperties getMultipartProperties() {
        Binder binder = new Binder(ConfigurationPropertySources.from(environment.getPropertySources()));
        // When no such properties are bound, a fresh MultipartProperties with its built-in
        // defaults is used.
        return binder.bind("spring.servlet.multipart", MultipartProperties.class).orElse(new MultipartProperties());
    }

    @Override
    public void setEnvironment(Environment environment) {
        // The cast is needed because getPropertySources is declared on ConfigurableEnvironment.
        this.environment = (ConfigurableEnvironment)environment;
    }

}
