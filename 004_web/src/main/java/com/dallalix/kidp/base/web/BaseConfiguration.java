/*
 * Sets up the shared Spring MVC web layer. The audit interceptor runs on every request, and an
 * IP-counting interceptor is added only when the IP-counter condition creates it; that interceptor
 * and an endpoint share a single IpCounter bean. It also provides default beans, most of which
 * back off when the application defines its own: a RestTemplate, a validator aspect, an auditor
 * lookup, a rewrite aspect, an audit log and an async executor. The async executor carries the
 * submitting thread's request attributes and authentication into each task. A composite JSON
 * converter is placed at the head of the converter list, with its default chosen by the configured
 * provider name from the fastjson and Jackson converters already registered.
 */
package com.dallalix.kidp.base.web;

import com.dallalix.ctsp.starter.springboot.convert.FastJsonHttpMessageConverter;
import com.dallalix.kidp.base.web.audit.AuditInterceptor;
import com.dallalix.kidp.base.web.audit.DefaultAuditorAware;
import com.dallalix.kidp.base.web.audit.impl.DefaultAuditLog;
import com.dallalix.kidp.base.web.audit.service.AuditConfig;
import com.dallalix.kidp.base.web.config.IpCounterConfig;
import com.dallalix.kidp.base.web.config.WebProxyConfig;
import com.dallalix.kidp.base.web.converter.CompositeJsonHttpMessageConverter;
import com.dallalix.kidp.base.web.converter.JsonProviderEnum;
import com.dallalix.kidp.base.web.converter.MvcConfig;
import com.dallalix.kidp.base.web.endpoint.ConditionalOnIpCounter;
import com.dallalix.kidp.base.web.endpoint.IpCounter;
import com.dallalix.kidp.base.web.endpoint.IpCounterEndpoint;
import com.dallalix.kidp.base.web.intercepter.DefaultValidatorAspect;
import com.dallalix.kidp.base.web.intercepter.IpCounterInterceptor;
import com.dallalix.kidp.base.web.processor.MultiPartPostBeanProcessor;
import com.dallalix.kidp.base.web.rewrite.RewriteAspect;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@AutoConfigureBefore(TaskExecutionAutoConfiguration.class)
@EnableAsync
@ComponentScan(excludeFilters = @ComponentScan.Filter(classes = Configuration.class))
@Import(MultiPartPostBeanProcessor.class)
@EnableConfigurationProperties(value = { AuditConfig.class, WebProxyConfig.class, IpCounterConfig.class, MvcConfig.class })
public class BaseConfiguration implements WebMvcConfigurer {

	@Autowired
	ApplicationContext applicationContext;

	@Autowired
	AuditInterceptor auditInterceptor;

	@Autowired
	AuditConfig auditConfig;

	@Autowired
	private IpCounterConfig ipCounterConfig;

	@Autowired
	private MvcConfig config;

	// This field is null when the IP-counter condition does not match, which is why
	// addInterceptors checks it before registering.
	@Autowired(required = false)
	private IpCounterInterceptor ipCounterInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// The audit interceptor is registered first, so its preHandle runs before the IP counter's
		// and its afterCompletion runs after it, since Spring calls afterCompletion in reverse
		// order.
		registry.addInterceptor(auditInterceptor);
		if (null != ipCounterInterceptor) {
			registry.addInterceptor(ipCounterInterceptor);
		}
	}

	// Supplies the instance injected into the auditInterceptor field above, handing it the context
	// it uses to publish audit events.
	@Bean
	public AuditInterceptor auditInterceptor() {
		return new AuditInterceptor(applicationContext);
	}

	// Created only when no other RestTemplate bean exists. A call that cannot connect, or cannot
	// read a response, within 30 000 ms fails with an exception instead of blocking.
	@Bean
	@ConditionalOnMissingBean(RestTemplate.class)
	public RestTemplate restTemplate() {
		SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
		//设置连接超时时间为30秒
		simpleClientHttpRequestFactory.setConnectTimeout(30 * 1000);
		//设置读超时时间为30秒
		simpleClientHttpRequestFactory.setReadTimeout(30 * 1000);
		return new RestTemplate(simpleClientHttpRequestFactory);
	}

	@Bean
	@ConditionalOnMissingBean(DefaultValidatorAspect.class)
	DefaultValidatorAspect defaultValidatorAspect() {
		return new DefaultValidatorAspect();
	}

	// Registered unconditionally. LocalValidatorFactoryBean bootstraps the Bean Validation
	// provider found on the classpath when the context initialises it.
	@Bean
	public Validator localValidatorFactoryBean() {
		return new LocalValidatorFactoryBean();
	}

	// Created only when no DefaultAuditorAware bean exists. @Primary makes it win injection
	// wherever several beans of a matching type are candidates.
	@Bean
	@Primary
	@ConditionalOnMissingBean(DefaultAuditorAware.class)
	DefaultAuditorAware defaultAuditorAware() {
		return new DefaultAuditorAware();
	}

	// With no type given, the missing-bean condition uses the method's return type, here
	// RewriteAspect. The same applies to the two beans below, DefaultAuditLog and Executor.
	@Bean
	@ConditionalOnMissingBean
	RewriteAspect rewriteAspect() {
		return new RewriteAspect();
	}

	@ConditionalOnMissingBean
	@Bean
	DefaultAuditLog defaultAuditLog() {
		return new DefaultAuditLog<>();
	}

	// Any Executor bean defined elsewhere suppresses this one. Sizing example: the first 5
	// concurrent tasks get core threads and the next 200 wait in the queue. Only then are extra
	// threads created, up to 10 in total. A 211th task arriving while all threads are busy and the
	// queue is full runs on the submitting thread. Threads beyond the 5 core ones stop after 60 s
	// idle.
	@Bean
	@ConditionalOnMissingBean
	public Executor taskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// 核心线程数
		executor.setCorePoolSize(5);
		// 最大线程数
		executor.setMaxPoolSize(10);
		// 队列大小
		executor.setQueueCapacity(200);
		// 存活时间
		executor.setKeepAliveSeconds(60);
		// 线程名前缀
		executor.setThreadNamePrefix("async-thread-");
		// 拒绝后 谁调用谁负责策略
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executor.setTaskDecorator((runnable) -> {
			RequestAttributes context = RequestContextHolder.getRequestAttributes();
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			return () -> {
				// The executing thread's current values are saved before being overwritten, so the
				// finally block can restore them.
				RequestAttributes previousContext = RequestContextHolder.getRequestAttributes();
				Authentication previousAuthentication = SecurityContextHolder.getContext().getAuthentication();
				try {
					// Only the authentication is copied, and it is set into the executing thread's
					// own security context rather than sharing the caller's context object.
					SecurityContextHolder.getContext().setAuthentication(authentication);
					RequestContextHolder.setRequestAttributes(context);
					runnable.run();
				} finally {
					// What the running thread held before is put back: nothing on a pooled thread,
					// so it does not carry one caller's identity or request into the next task, and
					// the caller's own on the submitting thread under CallerRunsPolicy.
					SecurityContextHolder.getContext().setAuthentication(previousAuthentication);
					RequestContextHolder.setRequestAttributes(previousContext);
				}
			};
		});
		executor.initialize();
		return executor;
	}

	// The IpCounter, its interceptor and its endpoint are all guarded by the same condition and
	// share this one counter, sized by the configured capacity.
	@Bean
	@ConditionalOnIpCounter
	public IpCounter ipCounter() {
		return new IpCounter(ipCounterConfig.getCapacity());
	}

	@Bean
	@ConditionalOnIpCounter
	public IpCounterInterceptor ipCounterInterceptor(IpCounter ipCounter) {
		return new IpCounterInterceptor(ipCounter);
	}

	@Bean
	@ConditionalOnIpCounter
	public IpCounterEndpoint ipCounterEndpoint(IpCounter ipCounter) {
		return new IpCounterEndpoint(ipCounter);
	}

	// Spring calls this after the default converters are in place, so the list already holds the
	// fastjson or Jackson converters to wrap. If no default is found, nothing is added and the
	// list stays as it was.
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {

		CompositeJsonHttpMessageConverter compositeJsonHttpMessageConverter = getCompositeJsonHttpMessageConverter(converters);
		if (compositeJsonHttpMessageConverter.getDefaultMessageConverter() != null) {
			// Index 0 makes the composite the first converter consulted for reading and writing.
			converters.add(0, compositeJsonHttpMessageConverter);
		}
	}

	// The first pass picks the default converter. If the configured provider equals fastjson's
	// name, the first converter of either fastjson class is used; any other value selects the
	// first Jackson converter. For example, with fastjson configured but only Jackson registered,
	// no default is set and the caller skips the composite.
	private CompositeJsonHttpMessageConverter getCompositeJsonHttpMessageConverter(List<HttpMessageConverter<?>> converters) {
		CompositeJsonHttpMessageConverter compositeJsonHttpMessageConverter = new CompositeJsonHttpMessageConverter();
		for (HttpMessageConverter<?> messageConverter : converters) {
			// The comparison is a case-sensitive String.equals against the enum's name value.
			if (this.config.getDefaultJsonProvider().equals(JsonProviderEnum.FASTJSON.getName())) {
				if (messageConverter instanceof FastJsonHttpMessageConverter || messageConverter instanceof com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter) {
					compositeJsonHttpMessageConverter.setDefaultMessageConverter(messageConverter);
					break;
				}
			} else if (messageConverter instanceof MappingJackson2HttpMessageConverter) {
				compositeJsonHttpMessageConverter.setDefaultMessageConverter(messageConverter);
				break;
			}
		}

		// The second pass fills the composite's map keyed by provider name. putIfAbsent keeps the
		// earliest converter of each kind, independent of which one was chosen as default.
		for (HttpMessageConverter<?> messageConverter : converters) {
			if (messageConverter instanceof FastJsonHttpMessageConverter || messageConverter instanceof com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter) {
				compositeJsonHttpMessageConverter.getMessageConverters().putIfAbsent(JsonProviderEnum.FASTJSON.getName(), messageConverter);
			}

			if (messageConverter instanceof MappingJackson2HttpMessageConverter) {
				compositeJsonHttpMessageConverter.getMessageConverters().putIfAbsent(JsonProviderEnum.JACKSON.getName(), messageConverter);
			}
		}

		return compositeJsonHttpMessageConverter;
	}
}
