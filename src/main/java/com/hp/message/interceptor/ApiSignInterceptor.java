/*
 * Signs outgoing Retrofit/OkHttp requests. doIntercept adds the appId header from the injected
 * AppConfig, then sends GET requests to signGetParams and POST requests to signPostParams. GET and
 * form POST add a millisecond timestamp parameter and build a sorted key=value string with
 * formatApiParam; JSON POST uses the raw body text instead. Each signer appends "&accessToken="
 * plus the app secret, hashes the result with Md5Util and sets it as the sign header. Requests
 * made without a complete AppConfig pass through unsigned.
 */
package com.hp.message.interceptor;

import static com.hp.message.Constant.API_HEADER_APPID_KEY;
import static com.hp.message.Constant.API_HEADER_SIGN_KEY;
import static com.hp.message.Constant.API_PARAM_SIGN_NAME;
import static com.hp.message.Constant.API_PARAM_TIMESTAMP_NAME;

import com.github.lianjiatech.retrofit.spring.boot.interceptor.BasePathMatchInterceptor;
import com.hp.message.config.AppConfig;
import com.hp.message.utils.Md5Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Component
public class ApiSignInterceptor extends BasePathMatchInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ApiSignInterceptor.class);

    @Autowired
    private AppConfig appConfig;

    @Override
    protected Response doIntercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();
        // If the config bean, appId or appSecret is absent, the request goes on unchanged with
        // only an error log, so the server gets neither an appId nor a sign header.
        if (ObjectUtils.isEmpty(appConfig)
                || StringUtils.isEmpty(appConfig.getAppId())
                || StringUtils.isEmpty(appConfig.getAppSecret())) {
            log.error("app Config lose, skip api sign");
            return chain.proceed(request);
        }
        // add request header
        request = request.newBuilder().addHeader(API_HEADER_APPID_KEY, appConfig.getAppId()).build();
        // sign
        if (request.method().equalsIgnoreCase("GET")) {
            request = signGetParams(request);
        } else if (request.method().equalsIgnoreCase("POST")) {
            request = signPostParams(request);
        }

        // Methods other than GET and POST, such as PUT, carry the appId header but no sign.
        return chain.proceed(request);
    }

    /**
     * Form bodies are rebuilt with a timestamp and signed over all their fields; JSON bodies are
     * signed over their raw text with no timestamp; any other body gets only the appId header.
     */
    private Request signPostParams(Request request) throws IOException {
        String siqnStr = "";
        Request newRequest = request;
        if (request.body() instanceof FormBody) {
            FormBody formBody = (FormBody) request.body();
            // add common param
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            // Fields are copied in their encoded form, so the signature covers encoded names and
            // values, not the decoded text.
            for (int i = 0; i < formBody.size(); i++) {
                bodyBuilder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
            }
            formBody = bodyBuilder
                    .addEncoded(API_PARAM_TIMESTAMP_NAME, String.valueOf(System.currentTimeMillis())).build();
            // The HashMap keeps only the last value for a repeated name, e.g. tags=a&tags=b is
            // signed as tags=b, though both stay in the body.
            Map<String, String> bodyMap = new HashMap<>();
            for (int i = 0; i < formBody.size(); i++) {
                bodyMap.put(formBody.encodedName(i), formBody.encodedValue(i));
            }
            siqnStr = formatApiParam(bodyMap, false, false);
            // The secret is appended after sorting, so accessToken always comes last, e.g.
            // a=1&timestamp=1700&accessToken=secret.
            siqnStr += "&" + API_PARAM_SIGN_NAME + "=" + appConfig.getAppSecret();
            String sign = Md5Util.getStrMd5Code(siqnStr);
            newRequest = request.newBuilder().addHeader(API_HEADER_SIGN_KEY, sign).post(formBody).build();
        } else if (request.body().contentType() != null
                && request.body().contentType().subtype().equalsIgnoreCase("json")) {
            // The exact body text is hashed, so any reordering or reformatting of the JSON yields
            // a different sign.
            String jsonBody = requestBodyToString(request.body());
            siqnStr = jsonBody + "&" + API_PARAM_SIGN_NAME + "=" + appConfig.getAppSecret();
            String sign = Md5Util.getStrMd5Code(siqnStr);
            newRequest = request.newBuilder().addHeader(API_HEADER_SIGN_KEY, sign).build();
        }
        return newRequest;
    }

    /**
     * The timestamp is added to the URL before parameters are collected, so it is both signed and
     * sent.
     */
    private Request signGetParams(Request request) {
        String siqnStr = "";
        HttpUrl httpUrl = request.url().newBuilder()
                .addQueryParameter(API_PARAM_TIMESTAMP_NAME, String.valueOf(System.currentTimeMillis())).build();
        Set<String> paramNameSet = httpUrl.queryParameterNames();
        Map<String, String> paramMap = new HashMap<>();
        for (String paramName : paramNameSet) {
            // queryParameter returns the first decoded value of a repeated name, so with
            // ids=1&ids=2 only ids=1 is signed; this differs from the encoded form fields used for
            // POST.
            paramMap.put(paramName, httpUrl.queryParameter(paramName));
        }
        siqnStr = formatApiParam(paramMap, false, false);
        siqnStr += "&" + API_PARAM_SIGN_NAME + "=" + appConfig.getAppSecret();
        String sign = Md5Util.getStrMd5Code(siqnStr);
        request = request.newBuilder().url(httpUrl).addHeader(API_HEADER_SIGN_KEY, sign).build();
        return request;
    }

    /**
     * Joins key=value pairs with & in ascending, case-sensitive key order and skips entries with a
     * null or empty key or value, e.g. {b=2, a=1, c=""} gives a=1&b=2. Every call here passes
     * false for both flags.
     */
    private String formatApiParam(Map<String, String> param, boolean isUrlEncode, boolean toLowerCase) {
        String paramSignStr = "";
        try {
            List<Map.Entry<String, String>> items = new ArrayList<Map.Entry<String, String>>(param.entrySet());

            // 对所有传入的参数按照字段名从小到大排序
            Collections.sort(items, Comparator.comparing(Map.Entry::getKey));

            // 构造URL 键值对的格式
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> item : items) {
                if (!StringUtils.isEmpty(item.getKey())
                        && !StringUtils.isEmpty(item.getValue())) {

                    String key = item.getKey();
                    String val = item.getValue();
                    if (isUrlEncode) {
                        val = URLEncoder.encode(val, "utf-8");
                    }

                    if (toLowerCase) {
                        sb.append(key.toLowerCase() + "=" + val.toLowerCase());
                    } else {
                        sb.append(key + "=" + val);
                    }

                    sb.append("&");
                }
            }

            paramSignStr = sb.toString().trim();
            if (paramSignStr.endsWith("&")) {
                paramSignStr = paramSignStr.substring(0, paramSignStr.length() - 1);
            }

            return paramSignStr;
        } catch (Exception ex) {
            // An empty result leaves the signed string as just "&accessToken=" plus the secret.
            return "";
        }
    }

    /**
     * The whole body is written into an in-memory buffer and decoded as UTF-8.
     */
    private static String requestBodyToString(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        return buffer.readUtf8();
    }
}
