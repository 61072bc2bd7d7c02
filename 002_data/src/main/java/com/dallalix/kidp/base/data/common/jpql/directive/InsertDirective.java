package com.dallalix.kidp.base.data.common.jpql.directive;

import com.dallalix.kidp.base.data.common.jpql.JpqlParser;

import java.io.IOException;
import java.io.Writer;

import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.springframework.stereotype.Component;

/**
 * #insert("namespace.id") writes the statement stored under that id, rendered in the same context,
 * so a fragment shared by several statements is written once.
 */
@Component
public class InsertDirective extends Directive {

	@Override
	public String getName() {
		return "insert";
	}

	@Override
	public int getType() {
		return LINE;
	}

	@Override
	public boolean render(InternalContextAdapter context, Writer writer, Node node) throws IOException {
		String id = String.valueOf(node.jjtGetChild(0).value(context));
		JpqlParser parser = (JpqlParser) rsvc.getApplicationAttribute(JpqlParser.class.getName());
		return rsvc.evaluate(context, writer, id, parser.getStatement(id));
	}
}
