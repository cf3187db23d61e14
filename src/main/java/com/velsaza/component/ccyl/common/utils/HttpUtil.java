/*
 * Sends HTTP POST requests with Apache HttpClient and returns the response body as a string. One
 * variant posts a JSON string, one posts a URL-encoded form, and one posts a multipart form that
 * carries a single file plus text fields. Every call builds its own client, applies fixed
 * timeouts, reads the whole body and treats any status other than 200 as a failure. Each call then
 * hands its client, request and response to closeAll in a finally block. Nothing is pooled or
 * shared between calls, so no connection is reused from one request to the next.
 */
package com.velsaza.component.ccyl.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP帮助类。
 *
 */
public class HttpUtil {
    /**
     * Shared by all methods; the JSON variant logs the full response body at debug level on
     * success.
     */
    private static Logger LOG = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Common message for every failure caught while releasing resources in closeAll.
     */
    private static final String CLOSE_ERROR = "close error";

    /**
     * Private so the class is only used through its static methods.
     */
    private HttpUtil() {

    }

    // 设置socket读取数据的超时
    // 数据等待的超时时长
    private static final int SOCKET_READ_DATA_TIME = 10000;
    // 设置建立连接超时
    private static final int BUILD_CONNECTION_TIME = 5000;
    // 设置连接池获取连接超时
    private static final int POOL_GET_CONNECTION_TIME = 5000;
    // 状态码
    private static final int STATUS_CODE_200 = 200;

    /**
     * 发送POST请求。
     *
     * @param url     请求URL
     * @param jsonStr 请求参数字符串
     * @return 结果字符串
     * @throws URISyntaxException
     * @throws Exception
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static String doHttpPost(String url, String jsonStr) throws URISyntaxException, ClientProtocolException, IOException, Exception {
        // 请求client
        CloseableHttpClient httpclient = null;
        // 请求httppost
        HttpPost httpPost = null;
        // 请求返回结果
        CloseableHttpResponse response = null;
        // 请求返回的状态码
        int statusCode;
        // 请求返回的内容
        String rs = null;
        // The client, request and response are declared outside the try so the finally block can
        // release whatever was created before a failure; closeAll skips the null ones.
        try {
            httpclient = HttpClients.createDefault();
            // 创建httppost含参实体
            URIBuilder uriBuilder = new URIBuilder(url);
            // The URL goes through URIBuilder, so a malformed URL fails here with
            // URISyntaxException before any connection is attempted.
            httpPost = new HttpPost(uriBuilder.build());
            // 设置服务器处理超时时间。
            RequestConfig requestConfig = RequestConfig.custom()
                                                       .setSocketTimeout(SOCKET_READ_DATA_TIME)
                                                       .setConnectionRequestTimeout(POOL_GET_CONNECTION_TIME)
                                                       .setConnectTimeout(BUILD_CONNECTION_TIME).build();

            // Waits at most 5000 ms for a pooled connection, 5000 ms to connect and 10000 ms
            // between data packets; a slower server ends the call with an IOException.
            httpPost.setConfig(requestConfig);
            // 设置参数
            // 创建请求内容
            StringEntity reqEntity = new StringEntity(jsonStr, Charset.defaultCharset());

            // Replaces the content type that StringEntity derived from the charset, so the header
            // is plain application/json with no charset parameter while the bytes are in the JVM
            // default charset.
            reqEntity.setContentType("application/json");

            // 设置post求情参数
            httpPost.setEntity(reqEntity);
            // 执行httpPost请求send
            response = httpclient.execute(httpPost);
            // 获取状态码
            statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked so that a failure message can quote
            // what the server sent back.
            HttpEntity entity = response.getEntity();
            // 默认为ISO-8859-1
            ContentType contentType = ContentType.getOrDefault(entity);
            Charset charset = contentType.getCharset();
            // A charset named in the response Content-Type wins; when getCharset yields null,
            // decoding falls back to ISO-8859-1.
            rs = EntityUtils.toString(entity, charset);
            // 状态码200，ok
            if (statusCode != STATUS_CODE_200) {
                // Any status other than 200 counts as failure, 201 or 204 included; for a 404 with
                // body "not found" the message is "404：POST请求发送失败,返回内容：not found".
                String errorMsg = statusCode + "：POST请求发送失败,返回内容：" + rs;
                LOG.error(errorMsg);
                // This variant throws a plain Exception, while the form and file variants throw
                // IOException for the same case.
                throw new Exception(errorMsg);
            }
            LOG.debug("POST请求发送成功,返回内容=" + rs);
        } catch (RuntimeException e) {
            // Runtime exceptions leave unchanged and checked ones propagate through the throws
            // clause; the finally block runs in both cases.
            throw e;
        } finally {
            // Runs on success and failure alike, so the response stream and the per-call client
            // are always released.
            closeAll(httpclient, httpPost, null, response);
        }
        return rs;
    }

    /**
     * 发送POST请求。
     *
     * @param url      请求URL
     * @param paramMap 请求参数
     * @return 结果字符串
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static String doHttpPost(String url, Map<String, String> paramMap) throws URISyntaxException, ClientProtocolException, IOException {
        // 请求client
        CloseableHttpClient httpclient = null;
        // 请求httppost
        HttpPost httpPost = null;
        // 请求返回结果
        CloseableHttpResponse response = null;
        // 请求返回的状态码
        int statusCode;
        // 请求返回的内容
        String result = "";
        // A blank or null URL short-circuits to the empty string without creating a client.
        if (StringUtils.isBlank(url)) {
            return result;
        }
        try {
            httpclient = HttpClients.createDefault();
            // 创建httppost含参实体
            URIBuilder uriBuilder = new URIBuilder(url);
            httpPost = new HttpPost(uriBuilder.build());
            // 设置服务器处理超时时间。
            RequestConfig requestConfig = RequestConfig.custom()
                                                       .setSocketTimeout(SOCKET_READ_DATA_TIME)
                                                       .setConnectionRequestTimeout(POOL_GET_CONNECTION_TIME)
                                                       .setConnectTimeout(BUILD_CONNECTION_TIME).build();
            httpPost.setConfig(requestConfig);
            // 设置参数
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            // A null map sends an empty form body; entries keep the map's iteration order.
            if (paramMap != null) {
                Set<Entry<String, String>> set = paramMap.entrySet();
                Iterator<Entry<String, String>> iterator = set.iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> mapentry = iterator.next();
                    paramList.add(new BasicNameValuePair(mapentry.getKey(), mapentry.getValue()));

                }
            }
            // 设置post求情参数
            httpPost.setEntity(new UrlEncodedFormEntity(paramList, Charset.defaultCharset()));
            // 执行httpPost请求send
            response = httpclient.execute(httpPost);
            // 获取状态码
            statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // 默认为ISO-8859-1
            ContentType contentType = ContentType.getOrDefault(entity);
            Charset charset = contentType.getCharset();
            result = EntityUtils.toString(entity, charset);
            // 状态码200，ok
            if (statusCode != STATUS_CODE_200) {
                String errorMsg = statusCode + "：POST请求发送失败,返回内容：" + result;
                LOG.error(errorMsg);
                // Unlike the JSON variant, a non-200 status surfaces as IOException, so callers
                // can handle it together with transport errors.
                throw new IOException(errorMsg);
            }
            LOG.debug("POST请求发送成功");
        } catch (RuntimeException e) {
            // Unchecked exceptions are logged here before rethrowing; checked ones are rethrown
            // without logging, leaving that to the caller.
            LOG.error("非检测异常：", e);
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            closeAll(httpclient, httpPost, null, response);
        }
        return result;

    }

    /**
     * 关闭各种链接连接
     *
     * @param httpclient
     * @param httppost
     * @param httpget
     * @param response
     */
    public static void closeAll(CloseableHttpClient httpclient, HttpPost httppost, HttpGet httpget, CloseableHttpResponse response) {
        // 释放资源
        if (response != null) {
            // Each release step has its own try, so a failure in one is logged and the later steps
            // still run; consuming the entity drains what is left of the body before the response
            // is closed.
            try {
                EntityUtils.consume(response.getEntity());
            } catch (Exception e) {
                LOG.error(CLOSE_ERROR, e);
            }
            try {
                response.close();
            } catch (Exception e) {
                LOG.error(CLOSE_ERROR, e);
            }

        }
        if (httppost != null) {
            try {
                // Aborting after the response has been handled only makes sure the request holds
                // no connection any more.
                httppost.abort();
            } catch (Exception e) {
                LOG.error(CLOSE_ERROR, e);
            }

        }
        // The POST methods here always pass null for the GET, so this branch does nothing for
        // them.
        if (httpget != null) {
            try {
                httpget.abort();
            } catch (Exception e) {
                LOG.error(CLOSE_ERROR, e);
            }

        }

        // The client is closed last, after the request and response that were created from it.
        if (httpclient != null) {
            try {
                httpclient.close();
            } catch (Exception e) {
                LOG.error(CLOSE_ERROR, e);
            }
        }
    }

    /**
     * 发送带参数的文件POST请求。上传单个文件。
     *
     * @param url      请求URL
     * @param fileKey  请求参数中上传文件的key值
     * @param file     文件
     * @param paramMap 请求参数
     * @return 结果字符串
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static String doFileHttpPost(String url, String fileKey, File file, Map<String, String> paramMap) throws URISyntaxException, ClientProtocolException, IOException {
        // 请求client
        CloseableHttpClient httpclient = null;
        // 请求httppost
        HttpPost httpPost = null;
        // 请求返回结果
        CloseableHttpResponse response = null;
        // 请求返回的状态码
        int statusCode;
        // 请求返回的内容
        String rs = null;
        try {
            httpclient = HttpClients.createDefault();
            // 创建httppost含参实体
            URIBuilder uriBuilder = new URIBuilder(url);
            httpPost = new HttpPost(uriBuilder.build());
            // 设置服务器处理超时时间。
            int timeout = 10000;
            // The upload uses 10000 ms for all three timeouts, pool wait and connect included,
            // instead of the shared constants.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).setConnectTimeout(timeout).build();
            httpPost.setConfig(requestConfig);
            // 设置参数
            FileBody fileBody = new FileBody(file);
            // Browser-compatible mode with the default charset decides how part headers are
            // written; the file part is added first and the text fields after it.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Charset.defaultCharset());
            // FileBody reads the file when the request is written, so the file must still exist
            // and be readable when execute runs.
            builder.addPart(fileKey, fileBody);
            if (paramMap != null) {
                Set<Entry<String, String>> set = paramMap.entrySet();
                Iterator<Entry<String, String>> iterator = set.iterator();

                while (iterator.hasNext()) {
                    Entry<String, String> mapentry = iterator.next();
                    // Each extra parameter becomes a text/plain part in the JVM default charset; a
                    // null map sends only the file part.
                    builder.addTextBody(mapentry.getKey(), mapentry.getValue(), ContentType.TEXT_PLAIN.withCharset(Charset.defaultCharset()));
                }
            }
            HttpEntity reqEntity = builder.build();
            // 设置post求情参数
            httpPost.setEntity(reqEntity);
            // 执行post请求返回httpresponse
            response = httpclient.execute(httpPost);
            // 处理返回结果，获取statusCode。
            statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // 默认为ISO-8859-1
            ContentType contentType = ContentType.getOrDefault(entity);
            Charset responseCharset = contentType.getCharset();
            rs = EntityUtils.toString(entity, responseCharset);
            // 状态码200，ok
            if (statusCode != STATUS_CODE_200) {
                String errorMsg = statusCode + "：POST请求发送失败,返回内容：" + rs;
                LOG.error(errorMsg);
                throw new IOException(errorMsg);
            }
            // Success is logged at info level here, but at debug level in the other two variants.
            LOG.info("POST请求发送成功");
        } catch (RuntimeException e) {
            LOG.error("非检测异常：", e);
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            closeAll(httpclient, httpPost, null, response);
        }
        return rs;
    }
}
