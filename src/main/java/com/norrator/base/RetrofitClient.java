/*
 * Lazily created singleton that fetches whole pages as raw response bodies. It uses an OkHttp
 * client with 3 s connect and 6 s read timeouts, follows redirects, and builds its TLS context
 * from the platform's default trust store. Each fetch passes the URL through
 * ReportFacade.transformUrl, derives a scheme-and-host base URL from the result, builds a Retrofit
 * instance from the shared builder and calls PageService with the full URL. fetchSync blocks and
 * returns the response, or null on I/O failure; fetchAsync enqueues the call with the caller's
 * callback.
 */
package com.norrator.base;

import android.net.Uri;

import com.norrator.getweatherAPP.report.ReportFacade;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class RetrofitClient {
    /**
     * Set by the first successful getInstance; a failed constructor leaves it null, so the next
     * call tries again.
     */
    private static RetrofitClient instance = null;
    /**
     * Passes each check to the platform's default HttpsURLConnection verifier, looked up on every
     * call.
     */
    private final HostnameVerifier hostnameVerifier = (hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    /**
     * Shared by every fetch; each call sets its own baseUrl on it before build.
     */
    private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    private OkHttpClient client = null;

    interface PageService {
        @GET
        Call<ResponseBody> fetchPage(@Url String pageUrl);
    }

    private RetrofitClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        this.client = createClient();
        this.retrofitBuilder.client(this.client);
    }

    private String baseUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme());
        sb.append("://");
        sb.append(uri.getHost());
        return sb.toString();
    }

    /**
     * Initialising the factory with a null KeyStore loads the system default CAs. The single
     * wrapped manager then backs both the SSL context and OkHttp's certificate checks. Unless the
     * wrapped array holds exactly one X509TrustManager, this throws IllegalStateException.
     */
    private OkHttpClient createClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        Logger.debug("RetrofitClient", "getDefaultClient(isFollowRedirect invoked!!");
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagerArr = wrapTrustManagers(trustManagerFactory.getTrustManagers());
        if (trustManagerArr.length == 1 && (trustManagerArr[0] instanceof X509TrustManager)) {
            X509TrustManager trustManager = (X509TrustManager) trustManagerArr[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerArr, null);
            SSLSocketFactory sslFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followRedirects(true);
            builder.sslSocketFactory(sslFactory, trustManager);
            builder.connectTimeout(3000L, TimeUnit.MILLISECONDS);
            builder.hostnameVerifier(hostnameVerifier);
            builder.readTimeout(6000L, TimeUnit.MILLISECONDS);
            return builder.build();
        }
        throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagerArr));
    }

    /**
     * Wraps only the first default manager and forwards every check to it unchanged. That element
     * must exist and be an X509TrustManager, or this throws ArrayIndexOutOfBoundsException or
     * ClassCastException.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        }};
    }

    /**
     * Checked TLS setup exceptions from the first construction reach the caller, which
     * UrlLoadCallback.loadUrl catches.
     */
    public static RetrofitClient getInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        Logger.info("RetrofitClient", "instance is null ? " + (instance == null));
        if (instance == null) {
            Logger.info("RetrofitClient", "create a new instance");
            instance = new RetrofitClient();
        }
        return instance;
    }

    /**
     * Blocks the calling thread, so Android forbids running it on the main thread. It returns the
     * response for any HTTP status, or null when the call fails with an I/O error.
     */
    public Response<ResponseBody> fetchSync(String url) {
        String transformedUrl = ReportFacade.transformUrl(url);
        Retrofit.Builder builder = this.retrofitBuilder;
        if (builder != null) {
            Call<ResponseBody> call = builder.baseUrl(baseUrl(transformedUrl)).build().create(PageService.class).fetchPage(transformedUrl);
            try {
                return call.execute();
            } catch (IOException e1) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns at once. Retrofit later invokes the raw callback with the response or the failure,
     * on the main thread on Android.
     */
    public void fetchAsync(String url, Callback callback) {
        String transformedUrl = ReportFacade.transformUrl(url);
        Logger.info("RetrofitClient", "request url : " + transformedUrl);
        Retrofit.Builder builder = this.retrofitBuilder;
        if (builder != null) {
            Call<ResponseBody> call = builder.baseUrl(baseUrl(transformedUrl)).build().create(PageService.class).fetchPage(transformedUrl);
            call.enqueue(callback);
        }
    }

    /**
     * Returns the client built in the constructor; it is rebuilt only if the field is null.
     */
    public OkHttpClient getClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if (this.client == null) {
            this.client = createClient();
        }
        return this.client;
    }
}
