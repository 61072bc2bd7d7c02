package com.dallalix.kidp.base.data.common.jpql;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the JPQL statements once, at start, from every classpath file jpql/*.xml. Each file holds
 * one namespace: {@code <jpql namespace="UserRepository"><statement id="findActive">...</statement></jpql>},
 * and a statement's id is "namespace.id". Statements are Velocity templates.
 */
@Component("jpqlParser")
public class JpqlParser {

    public static final String LOCATION = "classpath*:jpql/*.xml";

    private final Map<String, String> statements = new HashMap<>();

    @Autowired
    private TemplateEngineHolder templateEngineHolder;

    @PostConstruct
    protected void load() throws Exception {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources(LOCATION)) {
            try (InputStream inputStream = resource.getInputStream()) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
                NodeList nodes = root.getElementsByTagName("statement");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element statement = (Element) nodes.item(i);
                    statements.put(root.getAttribute("namespace") + "." + statement.getAttribute("id"), statement.getTextContent().trim());
                }
            }
        }
        // Lets #insert and #replace find the statements they write.
        templateEngineHolder.getVelocityEngine().setApplicationAttribute(JpqlParser.class.getName(), this);
    }

    public boolean exist(String id) {
        return statements.containsKey(id);
    }

    public String getStatement(String id) {
        String statement = statements.get(id);
        if (statement == null) {
            throw new IllegalArgumentException("miss " + id + " in classpath");
        }
        return statement;
    }

    /**
     * Renders the statement over the values; the values only steer the template, they are bound
     * as query parameters by the caller.
     */
    public String render(String id, Map<String, Object> values) throws IOException {
        StringWriter writer = new StringWriter();
        templateEngineHolder.getVelocityEngine().evaluate(new VelocityContext(new HashMap<>(values)), writer, id, getStatement(id));
        return writer.toString();
    }
}
