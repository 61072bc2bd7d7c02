/*
 * Adds nothing to ResponseMessage except the marker that selects FastJson as the JSON provider for
 * this body.
 */
package com.dallalix.kidp.base.web.support;

import com.dallalix.ctsp.web.controller.message.ResponseMessage;
import com.dallalix.kidp.base.web.converter.JsonProvider;
import com.dallalix.kidp.base.web.converter.JsonProviderEnum;

@JsonProvider(JsonProviderEnum.FASTJSON)
public class FastJsonResponseMessage<T> extends ResponseMessage<T> {

}
