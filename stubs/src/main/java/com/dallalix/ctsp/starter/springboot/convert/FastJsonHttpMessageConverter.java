// Stand-in for the maker's starter class of this name, which no registry serves: fastjson's own
// converter does the work.
package com.dallalix.ctsp.starter.springboot.convert;

public class FastJsonHttpMessageConverter extends com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter {
}
