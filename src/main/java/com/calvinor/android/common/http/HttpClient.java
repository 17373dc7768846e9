/*
 * Wraps one shared Apache DefaultHttpClient for GET and form POST requests that return the body as
 * a string or byte array, or null on failure. The constructor builds the pooled connection
 * manager, timeouts, scheme registry and redirect rule once, and getInstance keeps that single
 * object. Each public request first calls configureProxy, which rewrites the client's shared
 * default-proxy parameter from the current network. It then executes, checks for cancellation,
 * reads the entity only on status 200 and drains it so the pooled connection is released.
 * Exceptions are swallowed: the request is aborted and null is returned.
 */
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
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.CharArrayBuffer;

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

    /**
     * Holds the application context so the singleton does not keep an Activity alive;
     * configureProxy reads it for connectivity and proxy lookups.
     */
    private Context context;

    private DefaultHttpClient httpClient;

    /**
     * Set once by getInstance; volatile so a read outside the lock sees a fully built client.
     */
    private static volatile HttpClient instance = null;

    private boolean debugEnabled;

    private HttpClient() {

    }

    /**
     * Runs once; the context must be non-null because it is dereferenced for the application
     * context, package name, version and language.
     */
    private HttpClient(final Context context) {

        final boolean useProxy = false;
        final String wapProxyHost = null;

        final HttpParams httpParams = new BasicHttpParams();

        // Pooled connections are reused without the stale-connection probe, which saves a blocking
        // read before each request.
        httpParams.setBooleanParameter("http.connection.stalecheck", false);

        // Allows 6 s to connect and 12 s of read inactivity; the resulting timeout exception is
        // caught by the request methods, which then return null.
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
        org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, 12000);

        // At most 25 pooled connections overall and 10 to any one route; the same limits are
        // applied again on the manager below.
        org.apache.http.conn.params.ConnManagerParams.setMaxTotalConnections(httpParams, 25);
        org.apache.http.conn.params.ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new org.apache.http.conn.params.ConnPerRouteBean(10));

        org.apache.http.params.HttpConnectionParams.setTcpNoDelay(httpParams, true);
        org.apache.http.params.HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        // Registers http on port 80 always, and https on 443 only if the platform SSL factory
        // could be obtained; without it, an https request throws inside execute and returns null.
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("http", 80, new org.apache.http.conn.scheme.PlainSocketFactory()));
        org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = null;
        try {
            // android-all's SSLSocketFactory (same name, first on the class path) takes no trust strategy
            sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        } catch (final Exception e) {
            // Ignore
        }

        if (null != sslSocketFactory) {
            schemeRegistry.register(new org.apache.http.conn.scheme.Scheme("https", sslSocketFactory, 443));
        }

        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(schemeRegistry);

        // pool limits are set under the pool's lock
        manager.setDefaultMaxPerRoute(10);
        manager.setMaxTotal(25);
        httpClient = new DefaultHttpClient(manager, httpParams);

        // Follows a 301 or 302 even when the default strategy declines it, as it does for a POST.
        // An exception from the default check counts as not redirected, and the status code then
        // decides.
        httpClient.setRedirectStrategy(new org.apache.http.impl.client.DefaultRedirectStrategy() {

            @Override
            public final boolean isRedirected(final HttpRequest request, final HttpResponse response,
                    final org.apache.http.protocol.HttpContext context) {
                boolean result = false;
                try {
                    result = super.isRedirected(request, response, context);
                } catch (final Exception e) {
                    // Ignore
                }
                if (!result) {
                    final int code = response.getStatusLine().getStatusCode();
                    if (code == 301 || code == 302) {
                        result = true;
                    }
                }
                return result;
            }

        });

        // Sets the client-wide User-Agent; each request method also adds the same value per
        // request when no User-Agent header is present.
        httpClient.getParams().setParameter("http.useragent",
                "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");

        httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        httpParams.setParameter("http.protocol.cookie-policy", "compatibility");

        if (useProxy || !TextUtils.isEmpty(wapProxyHost)) {
            httpClient.setCookieStore(new PrefsCookieStore(context));
        }

        this.context = context.getApplicationContext();

        defaultHeaders = new HashMap<String, String>();

        // The Device value takes the form model(Android,sdk); for example, model X on SDK "19"
        // gives "X(Android,19)".
        String product = Build.VERSION.SDK;
        defaultHeaders.put("Device", Build.MODEL + "(Android," + product + ")");

        final Context tContext = this.context;
        defaultHeaders.put("App", tContext.getPackageName() + "(" + AppInfoUtils.getVersion(tContext) + ")");
        defaultHeaders.put("Lang", AppInfoUtils.getLanguage(this.context));

    }

    /**
     * Only the first call's context is used; later calls return the existing client whatever
     * context they pass.
     */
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

    /**
     * Throws rather than returning true, so a cancel unwinds through the caller's catch block; the
     * return value is always false. A null task checks only the thread's interrupt flag.
     */
    private static boolean checkCancelled(final AsyncTask task) throws IOException {
        if (Thread.currentThread().isInterrupted() || (task != null && task.isCancelled())) {
            throw new IOException("cancelled");
        }
        return false;
    }

    /**
     * Copies in 4096-byte chunks and checks for cancellation before every read, until read returns
     * -1. A cancel throws and leaves partial data in the output stream.
     */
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

    /**
     * Decodes the whole entity into a String. The buffer starts at the declared length, or at 4096
     * when the length is unknown (-1); lengths above Integer.MAX_VALUE are rejected before the int
     * cast. The charset comes from the Content-Type charset parameter, then charsetStr, then
     * ISO-8859-1. For example, "text/html; charset=GBK" decodes as GBK whatever the caller passed.
     */
    private static String readEntity(final HttpEntity entity, final String charsetStr, final AsyncTask task)
            throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        checkCancelled(task);
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        int capacity = (int) entity.getContentLength();
        if (capacity < 0) {
            capacity = 4096;
        }
        String charset = null;

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        if (entity.getContentType() != null) {
            final HeaderElement[] values = entity.getContentType().getElements();
            if (values.length > 0) {
                final org.apache.http.NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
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

        CharArrayBuffer buffer = new CharArrayBuffer(capacity);

        final long contentLength = entity.getContentLength();

        try {
            final char[] tmp = new char[1024];
            int count = 0;
            while (true) {
                checkCancelled(task);
                count = reader.read(tmp);
                if (count == -1) {
                    break;
                }
                buffer.append(tmp, 0, count);
            }
        } catch (final EOFException e) {
            if (contentLength >= 0) {
                throw e;
            }
            // ignore
        } finally {
            // Closing the reader also closes the entity's content stream.
            reader.close();
        }

        return buffer.toString();
    }

    /**
     * Plain GET with no extra headers; the body is decoded as UTF-8 unless the response names a
     * charset.
     */
    public final String get(final String url, final AsyncTask task) {
        return getWithParams(url, null, "utf-8", task);
    }

    /**
     * Returns the raw body on status 200, or an empty array for an empty body. It returns null if
     * the request cannot be built or executed, the status is not 200, or the copy fails or is
     * cancelled.
     */
    public final byte[] getBytes(final String url, final AsyncTask task) {
        org.apache.http.client.methods.HttpGet request = null;
        HttpResponse response = null;
        byte[] bytes = null;
        HttpEntity entity = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        configureProxy();
        try {
            try {
                request = new org.apache.http.client.methods.HttpGet(url);
                final Header header = request.getFirstHeader("User-Agent");
                if (header == null || TextUtils.isEmpty(header.getValue())) {
                    request.addHeader("User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
                }
            } catch (final Exception e) {
                return null;
            }
            try {
                response = httpClient.execute(request);
                // Checked right after execute, so a cancel during the round trip discards the
                // response; the IOException lands in the catch below, which aborts the request.
                checkCancelled(task);
                final int code = response.getStatusLine().getStatusCode();
                entity = response.getEntity();
                if (code == 200) {
                    if (entity != null) {
                        is = entity.getContent();
                    }
                }
            } catch (final Exception e) {
                // abort the request
                try {
                    request.abort();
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
                    // The outer finally repeats these closes for the early-return paths; nulling
                    // the fields here means it is passed null for the streams already closed.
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
            // Draining the entity returns its connection to the pool; this runs on every path that
            // got a response, including non-200 ones.
            if (entity != null) {
                consumeEntity(entity);
            }
        }
    }

    /**
     * Entries of params are sent as request headers, not as query parameters, and paramsEncoding
     * is only the fallback charset for decoding the reply. Returns the decoded body on 200 and
     * null otherwise. On any exception the request is aborted so its connection is dropped instead
     * of reused.
     */
    public final String getWithParams(final String url, final Map<String, String> params, final String paramsEncoding, final AsyncTask task) {
        String result = null;
        configureProxy();
        org.apache.http.client.methods.HttpGet request = null;
        try {
            request = new org.apache.http.client.methods.HttpGet(url);
            if (params != null) {
                for (final String key : params.keySet()) {
                    request.addHeader(key, params.get(key));
                }
            }
            // The default is added only when params supplied no User-Agent, so a caller-supplied
            // value takes precedence.
            final Header header = request.getFirstHeader("User-Agent");
            if (header == null || TextUtils.isEmpty(header.getValue())) {
                request.addHeader("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            }
            final HttpResponse response = httpClient.execute(request);
            checkCancelled(task);
            final int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = readEntity(entity, paramsEncoding, task);
                    consumeEntity(entity);
                }
            } else {
                // Non-200 bodies are drained unread so the connection goes back to the pool.
                consumeEntity(response.getEntity());
                if (debugEnabled) {
                    new StringBuilder().append(code).append(" get : ").append(url);
                }
            }
        } catch (final Exception e) {
            if (request != null) {
                request.abort();
            }
        }
        return result;
    }

    /**
     * Sets or clears the client-wide default proxy before each request. On Wi-Fi the proxy is
     * cleared. Otherwise, with no active network or on mobile data, the system proxy is used when
     * its host is non-null and its port is not negative, for example host h with port 8080.
     * Because the parameter lives on the shared client, the last call's value applies to every
     * request executed after it.
     */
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
                new StringBuilder("With proxy : ").append(proxy.toHostString());
                httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                proxyNull = false;
            }
        }
        if (proxyNull) {
            httpClient.getParams().setParameter("http.route.default-proxy", null);
        }
    }

    /**
     * Builds the POST body from params. A String becomes a raw StringEntity in the library's
     * default charset, and a List of this class's NameValuePair or a Map becomes a URL-encoded
     * form in paramsEncoding. Null or any other type leaves the request without a body, as does an
     * unsupported encoding name. For example, {a=1, b=x y} encodes as a=1&b=x+y, in the map's
     * iteration order.
     */
    private static HttpPost buildRequest(final String url, final Object params, final String paramsEncoding) {
        HttpPost request = null;
        request = new HttpPost(url);
        List nvps = null;
        if (params != null) {
            if (params instanceof String) {
                try {
                    request.setEntity(new StringEntity((String) params));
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
                request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nvps, paramsEncoding));
            } catch (final UnsupportedEncodingException e) {
            }
        }
        return request;
    }

    /**
     * Form-encodes with UTF-8, so a space becomes "+"; returns an empty string on any failure,
     * such as null content.
     */
    public static String urlEncode(final String content) {
        String result = "";
        try {
            result = java.net.URLEncoder.encode(content, "UTF-8");
        } catch (final Exception e) {
        }
        return result;
    }

    /**
     * Reads any remaining content so the pooled connection can be reused; a null entity or a read
     * error is ignored.
     */
    private static void consumeEntity(final HttpEntity entity) {
        if (entity != null) {
            try {
                org.apache.http.util.EntityUtils.consume(entity);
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
        HttpPost request = null;
        try {
            request = buildRequest(url, params, paramsEncoding);
            Header header = request.getFirstHeader("User-Agent");
            if (header == null || TextUtils.isEmpty(header.getValue())) {
                request.addHeader("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            }
            final HttpResponse response = httpClient.execute(request);
            // No task is available here, so only the thread's interrupt flag can cancel a POST.
            checkCancelled(null);
            final int code = response.getStatusLine().getStatusCode();
            if (code == 200) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = readEntity(entity, paramsEncoding, null);
                    consumeEntity(entity);
                }
            } else {
                final HttpEntity entity = response.getEntity();
                if (debugEnabled) {
                    new StringBuilder("post ").append(code).append("  ").append(url).append("  \uff1a ")
                            .append(readEntity(entity, paramsEncoding, null));
                }
                // Drains whatever is left of the error body so the connection is freed.
                consumeEntity(entity);

            }
        } catch (final Exception e) {
            if (request != null) {
                request.abort();
            }
        }
        return result;
    }

    /**
     * Name and value pair accepted by post inside a List; toString gives "name:value".
     */
    public static final class NameValuePair {
        public String name;
        public String value;

        @Override
        public final String toString() {
            return name + ":" + value;
        }
    }

    /**
     * Turns form encoding into RFC 3986 percent-encoding: "+" becomes %20, and ! ' ( ) ~, which
     * URLEncoder escapes, are restored. For example, "a b!(c)" encodes to "a+b%21%28c%29" and then
     * becomes "a%20b!(c)". A literal plus was already encoded as %2B, so only spaces are affected.
     * On failure the input is returned unchanged.
     */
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
