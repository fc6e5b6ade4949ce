/*
 * Serves as the base class for web service callers, keeping a namespace and an endpoint address,
 * and offers a static helper that sends an HTTP GET with query parameters and returns the body as
 * a UTF-8 string. The helper builds the query string from the map and opens a new client for each
 * call, with 30-second connect and read timeouts. It shuts that client down before it returns,
 * whether the call succeeds or fails.
 */
package cn.norvofen.gira;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 调用webservice的抽象类
 */
public abstract class GirandroidWebService {
	private static final String TAG = GirandroidWebService.class.getSimpleName();

	protected String namespace = "http://webservice.gira/";
	protected String url;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// get获取json
	public static String getRestfulResponse(String url,
			HashMap<String, String> params) throws IOException {

		StringBuffer urlSb = new StringBuffer(url);
		if (params != null && params.size() > 0) {
			urlSb.append("?");
			// The counter finds the last entry so that no trailing ampersand is added; for
			// example, two parameters give a=1&b=2. Only the values are URL-encoded, and the pairs
			// follow the map's iteration order.
			int i = 0;
			for (Map.Entry<String, String> entry : params.entrySet()) {
				urlSb.append(entry.getKey());
				urlSb.append("=");
				urlSb.append(URLEncoder.encode(entry.getValue(), "utf8"));
				if (i != (params.size() - 1)) {
					urlSb.append("&");
				}
				i++;
			}
		}

		Log.d(TAG, "getRestfulResponse " + urlSb.toString());

		String result = null;

		HttpGet httpRequest = new HttpGet(urlSb.toString());
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 连接设置
			HttpParams httpParams = httpRequest.getParams();
			// 设置连接超时和 Socket 超时
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 判断是否请求成功
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 请求失败
				httpRequest.abort();
				// Any status other than 200, including other 2xx codes, returns null instead of
				// throwing; network errors still come out as IOException.
				return null;
			} else {
				// 请求成功
				HttpEntity resEntity = httpResponse.getEntity();
				// 以UTF-8的编码方式获取返回的字符串
				result = EntityUtils.toString(resEntity, "utf8");
				// 释放实体占用的资源
				resEntity.consumeContent();
			}
		} finally {
			// 每次调用新建的客户端，用完即关闭其连接
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

}
