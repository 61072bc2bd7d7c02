/*
 * Answers an actuator read with the address a client should connect to and the configured
 * application destination prefix. The address is the current request's servlet context path joined
 * to the configured STOMP endpoint. The properties bean is fetched from the application context on
 * every call instead of being held in a field.
 */
package com.dallalix.kidp.kd.websocket.actuate.endpoint;

import com.dallalix.kidp.kd.websocket.properties.WebSocketProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Endpoint(id = "websocketUrl")
public class WebsocketUrlEndpoint {

    private final ApplicationContext applicationContext;

    public WebsocketUrlEndpoint(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @ReadOperation
    public Map websocketUrl() {
        Map<String, String> result = new HashMap<>();
        // Reads the request bound to the current thread, so the operation must run inside a
        // servlet request for there to be attributes to read.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        String context = request.getContextPath();

        WebSocketProperties webSocketProperties = applicationContext.getBean(WebSocketProperties.class);
        String endPoint = webSocketProperties.getEndPoint();
        String prefix = webSocketProperties.getApplicationDestinationPrefixes();
        // Plain concatenation: context "/app" with endpoint "/ws" gives "/app/ws", and under the
        // root context the empty path leaves just "/ws".
        String url = context + endPoint;
        result.put("url", url);
        result.put("prefix", prefix);
        return result;
    }

}
