package com.calvinor.android.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.calvinor.android.common.utils.AppInfoUtils;
import com.calvinor.android.common.utils.IoUtils;
import com.calvinor.android.httpclient.HttpHost;
import com.calvinor.android.httpclient.HttpVersion;
import com.calvinor.android.httpclient.ParseException;
import com.calvinor.android.httpclient.client.b.h;
import com.calvinor.android.httpclient.conn.b.g;
import com.calvinor.android.httpclient.d_2;
import com.calvinor.android.httpclient.e_2;
import com.calvinor.android.httpclient.entity.f;
import com.calvinor.android.httpclient.impl.client.i;
import com.calvinor.android.httpclient.impl.conn.k;
import com.calvinor.android.httpclient.j;
import com.calvinor.android.httpclient.message.BasicNameValuePair;
import com.calvinor.android.httpclient.n;
import com.calvinor.android.httpclient.p;
import com.calvinor.android.httpclient.params.BasicHttpParams;
import com.calvinor.android.httpclient.params.c;
import com.calvinor.android.httpclient.params.d;
import com.calvinor.android.httpclient.s;
import com.calvinor.android.httpclient.util.CharArrayBuffer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpClient {

    /**
     * Device, App and Lang values collected at construction.
     */
    private Map<String, String> defaultHeaders;

    private Context context;

    private i httpClient;

    private static volatile HttpClient instance = null;

    private boolean debugEnabled;

    private HttpClient() {

    }

    private HttpClient(final Context context) {

        final boolean useProxy = false;
        final String wapProxyHost = null;

        final c httpParams = new BasicHttpParams();

        httpParams.b("http.connection.stalecheck", false);

        com.calvinor.android.httpclient.params.b.b(httpParams, 6000);
        com.calvinor.android.httpclient.params.b.a(httpParams, 12000);

        com.calvinor.android.httpclient.conn.a.a.a(httpParams);
        com.calvinor.android.httpclient.conn.a.a.a(httpParams, new com.calvinor.android.httpclient.conn.a.c(10));

        com.calvinor.android.httpclient.params.b.c(httpParams);
        com.calvinor.android.httpclient.params.b.d(httpParams);

        d.a(httpParams, HttpVersion.c);

        final g schemeRegistry = new g();
        schemeRegistry.a(new com.calvinor.android.httpclient.conn.b.d("http", 80, new com.calvinor.android.httpclient.conn.b.c()));
        com.calvinor.android.httpclient.conn.ssl.d sslSocketFactory = null;
        try {
            sslSocketFactory = new com.calvinor.android.httpclient.conn.ssl.d(new com.calvinor.android.httpclient.conn.ssl.g() {

            });
        } catch (final Exception e) {
            // Ignore
        }

        if (null != sslSocketFactory) {
            schemeRegistry.a(new com.calvinor.android.httpclient.conn.b.d("https", 443, sslSocketFactory));
        }

        final k manager = new k(schemeRegistry);

        // pool limits are set under the pool's lock
        final com.calvinor.android.httpclient.d.a perRoutePool = manager.b;
        perRoutePool.b.lock();
        try {
            perRoutePool.g = 10;
        } finally {
            perRoutePool.b.unlock();
        }
        final com.calvinor.android.httpclient.d.a totalPool = manager.b;
        totalPool.b.lock();
        try {
            totalPool.h = 25;
        } finally {
            totalPool.b.unlock();
        }
        httpClient = new com.calvinor.android.httpclient.impl.client.g(manager, httpParams);

        httpClient.a(new com.calvinor.android.httpclient.impl.client.k() {

            @Override
            public final boolean a(final n request, final p response,
                    final com.calvinor.android.httpclient.e.d context) {
                boolean result = false;
                try {
                    result = super.a(request, response, context);
                } catch (final Exception e) {
                    // Ignore
                }
                if (!result) {
                    final int code = response.a().b();
                    if (code == 301 || code == 302) {
                        result = true;
                    }
                }
                return result;
            }

        });

        httpClient.a().a("http.useragent",
                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");

        httpClient.a().a("http.protocol.cookie-policy", "compatibility");
        httpParams.a("http.protocol.cookie-policy", "compatibility");

        if (useProxy || !TextUtils.isEmpty(wapProxyHost)) {
            httpClient.a(new PrefsCookieStore(context));
        }

        this.context = context.getApplicationContext();

        defaultHeaders = new HashMap<String, String>();

        String product = Build.VERSION.SDK;
        defaultHeaders.put("Device", Build.MODEL + "(Android," + product + ")");

        final Context tContext = this.context;
        defaultHeaders.put("App", tContext.getPackageName() + "(" + AppInfoUtils.getVersion(tContext) + ")");
        defaultHeaders.put("Lang", AppInfoUtils.getLanguage(this.context));

    }

    public static HttpClient getInstance(final Context context) {
        if (null == instance) {
            synchronized (HttpClient.class) {
                if (null == instance) {
                    instance = new HttpClient(context);
                }
            }
        }
        return instance;
    }

    private static boolean checkCancelled(final AsyncTask task) throws IOException {
        if (Thread.currentThread().isInterrupted() || (task != null && task.isCancelled())) {
            throw new IOException("cancelled");
        }
        return false;
    }

    private static void copyStream(final InputStream is, final OutputStream os, final AsyncTask task) throws Exception {
        final byte[] bytes = new byte[4096];
        while (true) {
            checkCancelled(task);
            final int count = is.read(bytes);
            if (count == -1) {
                return;
            }
            os.write(bytes, 0, count);
        }
    }

    private static String readEntity(final j entity, final String charsetStr, final AsyncTask task)
            throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        checkCancelled(task);
        final InputStream instream = entity.f();
        if (instream == null) {
            return "";
        }
        if (entity.c() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        int i = (int) entity.c();
        if (i < 0) {
            i = 4096;
        }
        String charset = null;

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        if (entity.d() != null) {
            final e_2[] values = entity.d().e();
            if (values.length > 0) {
                final s param = values[0].a("charset");
                if (param != null) {
                    charset = param.b();
                }
            }
        }

        if (charset == null) {
            charset = charsetStr;
        }
        if (charset == null) {
            charset = "ISO-8859-1";
        }

        final Reader reader = new InputStreamReader(instream, charset);

        CharArrayBuffer buffer = new CharArrayBuffer(i);

        final long contentLength = entity.c();

        try {
            final char[] tmp = new char[1024];
            int l = 0;
            while (true) {
                checkCancelled(task);
                l = reader.read(tmp);
                if (l == -1) {
                    break;
                }
                buffer.a(tmp, 0, l);
            }
        } catch (final EOFException e) {
            if (contentLength >= 0) {
                throw e;
            }
            // ignore
        } finally {
            reader.close();
        }

        return buffer.toString();
    }

    public final String get(final String url, final AsyncTask task) {
        return getWithParams(url, null, "utf-8", task);
    }

    public final byte[] getBytes(final String url, final AsyncTask task) {
        com.calvinor.android.httpclient.client.b.d request = null;
        p response = null;
        byte[] bytes = null;
        j entity = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        configureProxy();
        try {
            try {
                request = new com.calvinor.android.httpclient.client.b.d(url);
                final d_2 header = request.c("User-Agent");
                if (header == null || TextUtils.isEmpty(header.d())) {
                    request.b("User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
                }
            } catch (final Exception e) {
                return null;
            }
            try {
                response = httpClient.a(request);
                checkCancelled(task);
                final int code = response.a().b();
                if (code == 200) {
                    entity = response.b();
                    if (entity != null) {
                        is = entity.f();
                    }
                }
            } catch (final Exception e) {
                // abort the request
                try {
                    request.i();
                } catch (final Exception abortError) {
                    // Ignore
                }
                return null;
            }

            if (is != null) {
                try {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bos = new BufferedOutputStream(baos, 4096);
                    copyStream(is, bos, task);
                    bos.flush();
                    bytes = baos.toByteArray();
                } catch (final Exception e) {
                    // Ignore
                } finally {
                    IoUtils.closeQuietly(is);
                    is = null;
                    IoUtils.closeQuietly(bos);
                    bos = null;
                }
            }
            return bytes;
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(bos);
            if (entity != null) {
                consumeEntity(entity);
            }
        }
    }

    public final String getWithParams(final String url, final Map<String, String> params, final String paramsEncoding, final AsyncTask task) {
        String result = null;
        configureProxy();
        com.calvinor.android.httpclient.client.b.d request = null;
        try {
            request = new com.calvinor.android.httpclient.client.b.d(url);
            if (params != null) {
                for (final String key : params.keySet()) {
                    request.b(key, params.get(key));
                }
            }
            final d_2 header = request.c("User-Agent");
            if (header == null || TextUtils.isEmpty(header.d())) {
                request.b("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            }
            final p response = httpClient.a(request);
            checkCancelled(task);
            final int code = response.a().b();
            if (code == 200) {
                final j entity = response.b();
                if (entity != null) {
                    result = readEntity(entity, paramsEncoding, task);
                    consumeEntity(entity);
                }
            } else if (debugEnabled) {
                new StringBuilder().append(code).append(" get : ").append(url);
            }
        } catch (final Exception e) {
            if (request != null) {
                request.i();
            }
        }
        return result;
    }

    private void configureProxy() {
        boolean proxyNull = true;
        final ConnectivityManager conManager = this.context != null
                ? (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        final NetworkInfo network = this.context != null ? conManager.getActiveNetworkInfo() : null;
        if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
            proxyNull = true;
        } else {
            String proxyHost = Proxy.getHost(context);
            int proxyPort = Proxy.getPort(context);
            if (proxyHost != null && proxyPort >= 0) {
                final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                new StringBuilder("With proxy : ").append(proxy.d());
                httpClient.a().a("http.route.default-proxy", proxy);
                proxyNull = false;
            }
        }
        if (proxyNull) {
            httpClient.a().a("http.route.default-proxy", null);
        }
    }

    private static h buildRequest(final String url, final Object params, final String paramsEncoding) {
        h request = null;
        request = new h(url);
        List nvps = null;
        if (params != null) {
            if (params instanceof String) {
                try {
                    request.a_5 = new f((String) params);
                } catch (final UnsupportedEncodingException e) {
                }
            } else {
                if (params instanceof List) {
                    @SuppressWarnings("unchecked")
                    final List<NameValuePair> p = (List<NameValuePair>) params;
                    nvps = new ArrayList<BasicNameValuePair>();
                    for (final NameValuePair pair : p) {
                        nvps.add(new BasicNameValuePair(pair.name, pair.value));
                    }
                } else if (params instanceof Map) {
                    @SuppressWarnings("unchecked")
                    final Map<String, String> p = (Map<String, String>) params;
                    nvps = new ArrayList<BasicNameValuePair>();
                    for (final String key : p.keySet()) {
                        nvps.add(new BasicNameValuePair(key, p.get(key)));
                    }
                }
            }
        }
        if (nvps != null) {
            try {
                request.a_5 = new com.calvinor.android.httpclient.client.a.d(nvps, paramsEncoding);
            } catch (final UnsupportedEncodingException e) {
            }
        }
        return request;
    }

    public static String urlEncode(final String content) {
        String result = "";
        try {
            result = java.net.URLEncoder.encode(content, "UTF-8");
        } catch (final Exception e) {
        }
        return result;
    }

    private static void consumeEntity(final j entity) {
        if (entity != null) {
            try {
                com.calvinor.android.httpclient.util.b.a(entity);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * post method; returns the response body on status 200, else null
     */
    public final String post(final String url, final Object params, final String paramsEncoding) {
        String result = null;
        configureProxy();
        h request = null;
        try {
            request = buildRequest(url, params, paramsEncoding);
            d_2 header = request.c("User-Agent");
            if (header == null || TextUtils.isEmpty(header.d())) {
                request.b("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            }
            final p response = httpClient.a(request);
            checkCancelled(null);
            final int code = response.a().b();
            if (code == 200) {
                final j entity = response.b();
                if (entity != null) {
                    result = readEntity(entity, paramsEncoding, null);
                    consumeEntity(entity);
                }
            } else {
                final j entity = response.b();
                if (debugEnabled) {
                    new StringBuilder("post ").append(code).append("  ").append(url).append("  \uff1a ")
                            .append(readEntity(entity, paramsEncoding, null));
                }

            }
        } catch (final Exception e) {
            if (request != null) {
                request.i();
            }
        }
        return result;
    }

    public static final class NameValuePair {
        public String name;
        public String value;

        @Override
        public final String toString() {
            return name + ":" + value;
        }
    }

    public static String encodeRfc3986(final String content) {
        String result = content;
        try {
            result = java.net.URLEncoder.encode(result, "UTF-8");
            result = result.replaceAll("\\+", "%20");
            result = result.replaceAll("\\%21", "!");
            result = result.replaceAll("\\%27", "'");
            result = result.replaceAll("\\%28", "(");
            result = result.replaceAll("\\%29", ")");
            result = result.replaceAll("\\%7E", "~");
        } catch (final Exception e) {
            // Ignore
        }
        return result;
    }

}
