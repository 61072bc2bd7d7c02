/*
 * Sets up STOMP messaging over WebSocket when the module is enabled. It registers the configured
 * endpoint with SockJS, a handshake interceptor and allowed origin patterns, and an in-memory
 * simple broker whose heartbeats run on a daemon scheduler. It declares the module's default
 * beans, each skipped if the application already has one of that type, and the memory-mode service
 * only in default mode. The inbound and outbound client channels get interceptor chains built from
 * every ChannelInterceptor bean in the context. Each chain puts its own APM interceptor first and
 * drops the APM interceptor meant for the other direction.
 */
package com.dallalix.kidp.kd.websocket.config;

import com.dallalix.kidp.kd.websocket.annotation.ConditionalOnModeDefault;
import com.dallalix.kidp.kd.websocket.annotation.ConditionalOnWebSocketEnabled;
import com.dallalix.kidp.kd.websocket.actuate.endpoint.WebsocketUrlEndpoint;
import com.dallalix.kidp.kd.websocket.controller.KdWebSocketController;
import com.dallalix.kidp.kd.websocket.interceptor.ApmChannelInterceptor;
import com.dallalix.kidp.kd.websocket.interceptor.ApmOutboundChannelInterceptor;
import com.dallalix.kidp.kd.websocket.listener.WebSocketOnConnectEventListener;
import com.dallalix.kidp.kd.websocket.listener.WebSocketOnConnectedEventListener;
import com.dallalix.kidp.kd.websocket.listener.WebSocketOnDisconnectEventListener;
import com.dallalix.kidp.kd.websocket.listener.WebSocketOnSubscribeEventListener;
import com.dallalix.kidp.kd.websocket.listener.WebSocketOnUnsubscribeEventListener;
import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;
import com.dallalix.kidp.kd.websocket.provider.WebSocketInterceptor;
import com.dallalix.kidp.kd.websocket.service.KdWebSocketService;
import com.dallalix.kidp.kd.websocket.service.impl.KdWebSocketServiceImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * @apiNote websocket配置类，主要用于配置签权、Endpoint，心跳等信息
 */
@Configuration
@ConditionalOnWebSocketEnabled
// 通过配置一个消息代理来启用 STOMP，我们将使用此配置来路由从一个客户端接收到另一个客户端的消息：
@EnableWebSocketMessageBroker
public class KdWebSocketConfigurer implements WebSocketMessageBrokerConfigurer {

    private static final Logger log = LoggerFactory.getLogger(KdWebSocketConfigurer.class);

    /**
     * Used to collect all ChannelInterceptor beans when the client channels are configured, and
     * handed to the URL endpoint.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Supplies the endpoint path, allowed origins, broker prefixes, heartbeat interval and
     * application destination prefix used below.
     */
    @Autowired
    private WebSocketProperties webSocketProperties;

    /**
     * 注册STOMP Endpoint
     *
     * @param stompEndpointRegistry
     */
    @Override
    public void registerStompEndpoints(StompEndpointRegistry stompEndpointRegistry) {
        // 增加配置中的 endpoint，我们可以与之连接之后去接收消息
        stompEndpointRegistry.addEndpoint(webSocketProperties.getEndPoint())
                .addInterceptors(webSocketInterceptor())
                .setAllowedOriginPatterns(webSocketProperties.getAllowedOrigins())
                .withSockJS();
    }

    /**
     * 配置消息代理
     *
     * @param registry
     */
    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // 线程池使用 守护线程
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // The scheduler is built here rather than as a bean, so it is named and configured by
        // hand.
        threadPoolTaskScheduler.setThreadNamePrefix("wss-heartbeat-thread-");
        threadPoolTaskScheduler.setDaemon(true);
        // initialize() creates the executor behind the scheduler; nothing else initializes an
        // object created outside the container. The broker then uses one configured interval as
        // both the server-send and the client-expected heartbeat value.
        threadPoolTaskScheduler.initialize();

        // 心跳配置
        registry.enableSimpleBroker(webSocketProperties.getEnableSimpleBroker())
                .setHeartbeatValue(new long[]{webSocketProperties.getHeartBeatInterval(), webSocketProperties.getHeartBeatInterval()})
                .setTaskScheduler(threadPoolTaskScheduler);
         //配置一个或多个前缀，通过这些前缀过滤目标与方法的注册。可以选择配置一个消息代理
        registry.setApplicationDestinationPrefixes(webSocketProperties.getApplicationDestinationPrefixes());

    }

    /**
     * registerStompEndpoints uses this method to add the handshake interceptor to the endpoint.
     */
    @Bean
    @ConditionalOnMissingBean
    public WebSocketInterceptor webSocketInterceptor() {
        return new WebSocketInterceptor();
    }

    /**
     * Given the context so it can look up the websocket properties on each request.
     */
    @Bean
    @ConditionalOnMissingBean
    public WebsocketUrlEndpoint websocketUrlEndpoint() {
        return new WebsocketUrlEndpoint(applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public KdWebSocketController kdWebSocketController() {
        return new KdWebSocketController();
    }

    /**
     * Registered only when the mode property is absent or "default"; in "kafka_cluster" mode
     * KdWebSocketKafkaConfig supplies the service bean instead.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnModeDefault
    public KdWebSocketService kdWebSocketService() {
        return new KdWebSocketServiceImpl();
    }

    /**
     * Each listener bean, like those below, gives way to an application bean of the same type.
     */
    @Bean
    @ConditionalOnMissingBean
    public WebSocketOnConnectedEventListener webSocketOnConnectedEventListener() {
        return new WebSocketOnConnectedEventListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public WebSocketOnConnectEventListener webSocketOnConnectEventListener() {
        return new WebSocketOnConnectEventListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public WebSocketOnDisconnectEventListener webSocketOnDisconnectEventListener() {
        return new WebSocketOnDisconnectEventListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public WebSocketOnSubscribeEventListener webSocketOnSubscribeEventListener() {
        return new WebSocketOnSubscribeEventListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public WebSocketOnUnsubscribeEventListener webSocketOnUnsubscribeEventListener() {
        return new WebSocketOnUnsubscribeEventListener();
    }

    /**
     * Both APM interceptors exist unless commons.websocket.apm is set to a value other than
     * "true"; a missing property counts as enabled.
     */
    @Bean
    @ConditionalOnProperty(prefix = "commons.websocket", value = "apm", havingValue = "true", matchIfMissing = true)
    ApmChannelInterceptor apmChannelInterceptor() {
        return new ApmChannelInterceptor();
    }

    @Bean
    @ConditionalOnProperty(prefix = "commons.websocket", value = "apm", havingValue = "true", matchIfMissing = true)
    ApmOutboundChannelInterceptor apmOutboundChannelInterceptor() {
        return new ApmOutboundChannelInterceptor();
    }

    /**
     * 由于需要排除部分{@link ChannelInterceptor}的影响，所以需要统一配置拦截器与优先级
     *
     * @param registration
     */
    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Gathers every ChannelInterceptor bean, including both APM interceptors, so the same pool
        // feeds the inbound and the outbound chains.
        List<ChannelInterceptor> result = new ArrayList<>();
        Map<String, ChannelInterceptor> channelInterceptorMap = applicationContext.getBeansOfType(ChannelInterceptor.class);
        // Guard before reading the bean map.
        if (channelInterceptorMap != null) {
            Set<String> keys = channelInterceptorMap.keySet();
            // Copies the map values into a separate list, which adjustPriority then trims by
            // removal while iterating.
            List<ChannelInterceptor> channelInterceptors = keys.stream().map(key -> channelInterceptorMap.get(key)).collect(Collectors.toList());

            adjustPriority(result, channelInterceptors);
            // The order of result is the order in which the interceptors are applied to inbound
            // messages.
            registration.interceptors(result.toArray(new ChannelInterceptor[0]));
        }
    }

    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        // Same bean pool as the inbound channel, filtered the other way by adjustOutboundPriority.
        List<ChannelInterceptor> result = new ArrayList<>();
        Map<String, ChannelInterceptor> channelInterceptorMap = applicationContext.getBeansOfType(ChannelInterceptor.class);
        if (channelInterceptorMap != null) {
            Set<String> keys = channelInterceptorMap.keySet();
            List<ChannelInterceptor> channelInterceptors = keys.stream().map(key -> channelInterceptorMap.get(key)).collect(Collectors.toList());

            adjustOutboundPriority(result, channelInterceptors);
            // Example: with beans ApmChannelInterceptor, ApmOutboundChannelInterceptor, X and Y,
            // the outbound chain becomes [ApmOutboundChannelInterceptor, X, Y] and the inbound
            // chain becomes [ApmChannelInterceptor, X, Y].
            registration.interceptors(result.toArray(new ChannelInterceptor[0]));
        }
    }

    /**
     * Fills result with the inbound chain. The outbound APM interceptor is removed outright, and
     * the inbound one is lifted out to go first. All others follow in their bean-map order.
     */
    private void adjustPriority(List<ChannelInterceptor> result, List<ChannelInterceptor> channelInterceptors) {
        ChannelInterceptor apmChannelInterceptor = null;
        Iterator<ChannelInterceptor> channelInterceptorIterator = channelInterceptors.iterator();
        while (channelInterceptorIterator.hasNext()) {
            ChannelInterceptor channelInterceptor = channelInterceptorIterator.next();
            if (channelInterceptor instanceof ApmOutboundChannelInterceptor) {
                channelInterceptorIterator.remove();
            }
            if (channelInterceptor instanceof ApmChannelInterceptor) {
                // If several beans match, each earlier match is removed and only the last one
                // iterated is kept.
                apmChannelInterceptor = channelInterceptor;
                channelInterceptorIterator.remove();
            }
        }
        // Null when APM is disabled, in which case the chain is just the remaining interceptors.
        if (apmChannelInterceptor != null) {
            result.add(apmChannelInterceptor);
        }
        result.addAll(channelInterceptors);
    }

    /**
     * Mirror of adjustPriority for outbound messages: the inbound APM interceptor is dropped, the
     * outbound one goes first, and the rest keep their order.
     */
    private void adjustOutboundPriority(List<ChannelInterceptor> result, List<ChannelInterceptor> channelInterceptors) {
        ChannelInterceptor apmOutboundChannelInterceptor = null;
        Iterator<ChannelInterceptor> channelInterceptorIterator = channelInterceptors.iterator();
        while (channelInterceptorIterator.hasNext()) {
            ChannelInterceptor channelInterceptor = channelInterceptorIterator.next();
            if (channelInterceptor instanceof ApmChannelInterceptor) {
                channelInterceptorIterator.remove();
            }
            if (channelInterceptor instanceof ApmOutboundChannelInterceptor) {
                apmOutboundChannelInterceptor = channelInterceptor;
                channelInterceptorIterator.remove();
            }
        }
        // Null when APM is disabled; then only the other interceptors are registered.
        if (apmOutboundChannelInterceptor != null) {
            result.add(apmOutboundChannelInterceptor);
        }
        result.addAll(channelInterceptors);
    }

}
