/*
 * Chooses, for each Java type, which JSON message converter reads or writes a body. A
 * @JsonProvider annotation on the type names a provider, and that name is the key into a map of
 * converters. The default converter is used when there is no annotation or no matching entry.
 * Support checks and media types come from the default alone, so the default converter must be set
 * before first use.
 */
package com.dallalix.kidp.base.web.converter;

import com.dallalix.kidp.base.web.support.ExResponseMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class CompositeJsonHttpMessageConverter implements HttpMessageConverter<Object> {

	private HttpMessageConverter defaultMessageConverter;
	private Map<String, HttpMessageConverter> messageConverters = new HashMap<>();

	@Override
	public boolean canRead(final Class<?> clazz, final MediaType mediaType) {
		// Only the default converter decides what is readable or writable, so an annotated type is
		// handled only if the default also accepts it.
		return defaultMessageConverter.canRead(clazz, mediaType);
	}

	@Override
	public boolean canWrite(final Class<?> clazz, final MediaType mediaType) {
		return defaultMessageConverter.canWrite(clazz, mediaType);
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		return defaultMessageConverter.getSupportedMediaTypes();
	}

	@Override
	public Object read(final Class<?> clazz, final HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		// AnnotationUtils also searches superclasses and interfaces, so a subtype picks up its
		// parent's provider.
		JsonProvider jsonProvider = AnnotationUtils.findAnnotation(clazz, JsonProvider.class);
		HttpMessageConverter messageConverter = getMessageConverter(jsonProvider);
		return messageConverter.read(clazz, inputMessage);
	}

	@Override
	public void write(final Object o, final MediaType contentType, final HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {

		// A null value has no type to inspect, so it goes straight to the default converter.
		if (o == null) {
			defaultMessageConverter.write(o, contentType, outputMessage);
			return;
		}

		Class clazz = o.getClass();
		// ExResponseMessage 包装的对象取其原始类型，以便读取 JsonProvider 注解
		if (o instanceof ExResponseMessage) {
			clazz = ((ExResponseMessage) o).getSourceClass();
		}
		if (clazz == null) {
			clazz = o.getClass();
		}
		JsonProvider jsonProvider = AnnotationUtils.findAnnotation(clazz, JsonProvider.class);
		HttpMessageConverter messageConverter = getMessageConverter(jsonProvider);
		messageConverter.write(o, contentType, outputMessage);
	}

	private HttpMessageConverter getMessageConverter(final JsonProvider jsonProvider) {
		HttpMessageConverter messageConverter = defaultMessageConverter;
		if (jsonProvider != null) {
			messageConverter = getMessageConverters().get(jsonProvider.value().getName());
		}
		if (messageConverter == null) {
			messageConverter = defaultMessageConverter;
		}
		return messageConverter;
	}

	public void setDefaultMessageConverter(final HttpMessageConverter defaultMessageConverter) {
		this.defaultMessageConverter = defaultMessageConverter;
	}

	/**
	 * Replaces the whole map; keys must equal the JsonProviderEnum names, such as fastjson or
	 * jackson, to be found.
	 */
	public void setMessageConverters(final Map<String, HttpMessageConverter> messageConverters) {
		this.messageConverters = messageConverters;
	}

	public HttpMessageConverter getDefaultMessageConverter() {
		return defaultMessageConverter;
	}

	public Map<String, HttpMessageConverter> getMessageConverters() {
		return messageConverters;
	}
}
