/*
 * Velocity line directive that writes a sort fragment such as "u.name DESC" into a rendered
 * template. render evaluates the first argument as the field and an optional second argument as
 * the direction. It checks both, then writes the field, a space and the direction. The field must
 * be non-empty and hold only letters, digits, underscores and dots. The direction must be ASC or
 * DESC in any letter case, and it is written as the caller gave it.
 */
package com.dallalix.kidp.base.data.common.jpql.directive;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.directive.Directive;
import org.apache.velocity.runtime.parser.node.Node;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * a sorting instruction to add the sorting method to the field to be sorted
 *
 */

@Component
public class SortDirective extends Directive {

	@Override
	public String getName() {

		return "sort";
	}

	@Override
	public int getType() {

		// LINE means the directive takes its arguments in parentheses and has no body or #end.
		return LINE;
	}

	@Override
	public boolean render(InternalContextAdapter context, Writer writer, Node node)
			throws IOException, ResourceNotFoundException, ParseErrorException, MethodInvocationException {

		Node fieldNode = node.jjtGetChild(0);
		String field = "";
		// Starts with a space so the field and the direction come out separated when both are
		// written.
		String sortOrder = " ASC";
		// the field to sort
		Object param = fieldNode.value(context);
		if (param == null) {
			throw new IllegalArgumentException("miss argument for #dynamic");
		}
		field = param.toString();
		// by which rule to sort,default is ASC
		Node directionNode = node.jjtGetNumChildren() > 1 ? node.jjtGetChild(1) : null;
		// A missing or null second argument keeps ASC, and a blank one is set to ASC explicitly.
		if (directionNode != null) {
			Object value = directionNode.value(context);
			if (value != null) {
				String strValue = value.toString().trim();
				if (StringUtils.isEmpty(strValue)) {
					sortOrder = " " + Sort.Direction.ASC.toString();
				} else {
					// Example: "  desc " trims to "desc" and becomes " desc". It passes the
					// case-insensitive check below and is written in lower case.
					sortOrder = " " + strValue;
				}

			}
		}

		StringWriter stringWriter = new StringWriter();
		// the field you pass in cannot contain special characters
		if (containsSpecialCharacters(field)) {
			throw new IllegalArgumentException("the field you pass in cannot contain special characters");
		}
		//illegal sorting method
		if (!StringUtils.equalsIgnoreCase(sortOrder.trim(), Sort.Direction.ASC.toString())
				&& !StringUtils.equalsIgnoreCase(sortOrder.trim(), Sort.Direction.DESC.toString())) {
			throw new IllegalArgumentException("illegal sorting method");
		}
		stringWriter.write(field);

		stringWriter.write(sortOrder);

		// Example: field "u.name" with "DESC" writes exactly "u.name DESC".
		writer.write(stringWriter.toString());
		return true;
	}

	/**检查字符串中是否包含数字,字母,下划线,点以外的特殊字符
	 * @param field 接收的字段
	 * @return 如果包含特殊字符返回true,否则返回false
	 */
	private static boolean containsSpecialCharacters(String field) {
		if (StringUtils.isEmpty(field)) {
			throw new IllegalArgumentException("the incoming string cannot be empty");
		}
		// The dot is allowed so that aliased paths like "a.b_1" pass, while "a b" or "name;" fail
		// on the space or semicolon.
		String REGEX = "[^a-zA-Z_0-9\\.]"; // 匹配不是【小写字母，大写字母，数字，下划线，点】的内容
		Pattern pattern = Pattern.compile(REGEX);
		Matcher matcher = pattern.matcher(field);
		// find() succeeds on the first disallowed character anywhere in the string, not only at
		// the start.
		if (matcher.find()) {
			return true;
		}
		return false;
	}

}
