/*
 * Forwards any request under /proxy to the URL carried in a configurable header and relays the
 * target's status, headers and body back to the caller. The constructor settles the header
 * blacklist and builds one shared OkHttpClient with the configured timeouts. Each call then
 * gathers the target URL and the non-blacklisted headers, appends the incoming query string, and
 * rejects hosts outside the allowed list with 403. It then rebuilds the body from the raw stream
 * or from the form parameters, streams the reply back, and turns I/O failures into
 * ServiceException.
 */
package com.dallalix.kidp.base.web.controller;

import com.alibaba.fastjson.JSON;
import com.dallalix.kidp.base.web.config.WebProxyConfig;
import com.dallalix.kidp.base.web.exception.ServiceException;
import com.dallalix.kidp.base.web.support.WebTrustmanager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * 代理访问控制器 注意，因为本质是一个代理接口，故只支持bytes[]流的输入输出，不支持@RequestBody和@ResponseBody注解
 */
@RestController
@CrossOrigin(origins = "*")
@RequestMapping("/proxy")
public class ProxyController {

	private static final Logger log = LoggerFactory.getLogger(ProxyController.class);

	private final WebProxyConfig webProxyConfig;
	private final OkHttpClient okHttpClient;

	/**
	 * The three defaults are added only when the configured blacklist is empty; the proxy key name
	 * is added only if the list lacks it with exactly the same case, while the filter in
	 * proxyRequest compares names ignoring case.
	 */
	public ProxyController(WebProxyConfig webProxyConfig) {

		this.webProxyConfig = webProxyConfig;
		// 去除一些黑名单的参数
		List<String> headerBlacklist = this.webProxyConfig.getHeaderBlacklist();
		// 如果未配置则使用默认黑名单
		if (headerBlacklist.size() == 0) {
			headerBlacklist.add("JSESSIONID");
			headerBlacklist.add("jwt-token");
			// 特殊处理 host参数
			headerBlacklist.add("host");
		}
		if (!headerBlacklist.contains(this.webProxyConfig.getProxyKey())) {
			headerBlacklist.add(this.webProxyConfig.getProxyKey());
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// 是否忽略https证书验证
		if (webProxyConfig.isIgnoreHttps()) {
			try {
				SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
				TrustManager[] trustManagers = new TrustManager[] { new WebTrustmanager() };
				sslContext.init(null, trustManagers, new SecureRandom());
				SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
				builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
				// 主机名校验永远返回 true
				builder.hostnameVerifier((hostname, session) -> true);
			} catch (Exception e) {
				log.error("init proxy controller error for reason: {}", e.getMessage(), e);
			}
		}

		// Timeouts are taken as whole seconds; the boxed config values are unboxed here, so a
		// missing one makes construction fail.
		okHttpClient = builder.readTimeout(webProxyConfig.getReadTimeout().intValue(), TimeUnit.SECONDS)
				.writeTimeout(webProxyConfig.getWriteTimeout().intValue(), TimeUnit.SECONDS)
				.connectTimeout(webProxyConfig.getConnectTimeout().intValue(), TimeUnit.SECONDS).build();
	}

	/**
	 * 通过 proxyKey 请求头传递的地址转发请求
	 */
	@RequestMapping
	public void proxyRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {

		// 1.querystring
		String queryString = httpRequest.getQueryString();

		// 2.header
		List<String> headerBlackList = webProxyConfig.getHeaderBlacklist();
		String proxyKey = webProxyConfig.getProxyKey();
		Map<String, String> newHeaders = new HashMap<>();
		Enumeration<String> headerNames = httpRequest.getHeaderNames();
		String url = null;
		// One pass both finds the target URL, matching the header name ignoring case, and copies
		// each header whose name is not blacklisted, also ignoring case; only the first value of a
		// header is kept, since getHeader returns a single value.
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			if (proxyKey.equalsIgnoreCase(headerName)) {
				if (webProxyConfig.isHtmlUnescape()) {
					// 对代理地址进行 HTML 反转义
					url = HtmlUtils.htmlUnescape(httpRequest.getHeader(proxyKey));
				} else {
					url = httpRequest.getHeader(proxyKey);
				}
				log.info(url);
			}
			if (headerBlackList.stream().noneMatch(headerName::equalsIgnoreCase)) {
				newHeaders.put(headerName, httpRequest.getHeader(headerName));
			}
		}
		log.info("headers:{}", JSON.toJSONString(newHeaders.keySet()));
		log.info("queryString:{}", queryString);

		// 3.联合url与queryString,构造请求
		Request.Builder requestBuilder = new Request.Builder();

		/////////////////////////// 4.PREPARE BODY ///////////////////////////
		InputStream inputStream = null;
		try {
			// A missing or blank target URL ends the call with nothing written to the response.
			if (url == null || !StringUtils.hasText(url)) {
				return;
			}
			URL httpUrl;
			if (StringUtils.hasText(queryString)) {
				httpUrl = new URL(url + "?" + queryString);
			} else {
				httpUrl = new URL(url);
			}
			// 只代理到 commons.web.allowed-hosts 中列出的主机
			if (webProxyConfig.getAllowedHosts().stream().noneMatch(httpUrl.getHost()::equalsIgnoreCase)) {
				httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			newHeaders.forEach(requestBuilder::header);

			final String method = httpRequest.getMethod();

			// 根据 Content-Type 构造请求体
			RequestBody o = null;
			// A body is built only when a Content-Type header is among the forwarded headers, and
			// the first such header found decides it.
			for (Map.Entry<String, String> entry : newHeaders.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key.equalsIgnoreCase("Content-Type")) {
					byte[] httpBody = IOUtils.toByteArray(httpRequest.getInputStream());
					// When the raw stream is empty, the request parameters are re-encoded as a
					// form body, keeping only the first value of each name; for form posts the
					// servlet container may already have consumed the stream into these
					// parameters.
					if (httpBody.length == 0) {
						Map<String, String[]> parameterMap = httpRequest.getParameterMap();
						FormBody.Builder builder = new FormBody.Builder();
						parameterMap.forEach((k, v) -> builder.add(k, v[0]));
						o = builder.build();
					} else {
						o = RequestBody.create(MediaType.parse(value), httpBody);
					}
					break;
				}
			}

			// 非 GET 请求需要带请求体，没有时使用空请求体
			if (!RequestMethod.GET.toString().equalsIgnoreCase(method) && null == o) {
				o = RequestBody.create(null, "");
			}
			/////////////////////////// 5.CONSTRUCT REQUEST ///////////////////////////
			Request request = requestBuilder.method(method, o).url(httpUrl).build();
			Response response = okHttpClient.newCall(request).execute();
			ResponseBody body = response.body();
			// A missing body fails through Assert with IllegalArgumentException, which the
			// IOException handler below does not catch.
			Assert.notNull(body, "代理接口请求失败");
			// 目标的状态码和响应头一并返回，逐跳头由容器自行处理
			httpResponse.setStatus(response.code());
			// All values of every target header are copied except Transfer-Encoding and
			// Connection, which are left to the container; status and headers are set before the
			// body is copied because they cannot change once output is committed.
			response.headers().names().stream()
					.filter(name -> !"Transfer-Encoding".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name))
					.forEach(name -> response.headers(name).forEach(value -> httpResponse.addHeader(name, value)));
			inputStream = body.byteStream();
			IOUtils.copy(inputStream, httpResponse.getOutputStream());
		} catch (IOException e) {
			log.error("proxy error: {}", e.getMessage(), e);
			throw new ServiceException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
}
