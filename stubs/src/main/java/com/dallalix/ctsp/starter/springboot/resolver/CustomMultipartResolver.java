// Stand-in for the maker's starter class of this name, which no registry serves: Spring's commons
// multipart resolver holds the setters this project calls.
package com.dallalix.ctsp.starter.springboot.resolver;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class CustomMultipartResolver extends CommonsMultipartResolver {
}
