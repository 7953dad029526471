/*
 * Sends command requests over HTTP to a speaker at a given IP and passes the response text or the
 * error to an IAlexaPresenter, with no status check. One OkHttp client is built on the first
 * sendRequest and reused after that, so a later change of AlexaConfig mode does not reach a client
 * that already exists. When AlexaConfig.isModeEnabled is true, the client gets a TLS socket
 * factory whose key material comes from a PKCS12 certificate asset. On first use that asset is
 * decoded byte by byte into the app's files directory and is read from there afterwards. The
 * certificate file name and its password are chosen by the same AlexaConfig mode checks.
 */
package com.zentalia.alexa.request.presenter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.alexa.command.AlexaCommands;
import app.alexa.config.AlexaConfig;
import com.zentalia.alexa.log.AlexaLog;

public class AlexaHttpBase {

    /**
     * Supplies the files directory where the decoded certificate is stored and the assets it is
     * copied from.
     */
    private Context context;
    /**
     * Null until the first sendRequest, then shared by every later request from this instance.
     */
    private OkHttpClient httpClient;

    private static final String LOG_TAG = "AMZONALEXA";

    // the certificate asset is stored with every byte XORed with this value
    private static final int xorKey() {
        return 0x02;
    }

    public AlexaHttpBase(Context context) {
        this.context = context;
    }

    /**
     * Returns null on any failure, because each checked exception is caught and printed and any
     * other Throwable is also caught. Callers must treat null as meaning no client certificate.
     */
    private static SSLSocketFactory createSslSocketFactory(Context context) {
        SSLSocketFactory sslFactory = null;
        String certificatePassword = getCertificatePassword();
        try {
            InputStream certificateIs = null;
            try {

                String path =
                        context.getFilesDir().getAbsolutePath() + File.separator + getCertificateFileName();
                File certFile = new File(path);
                // The decoded copy is written only when the file is absent, so a changed asset is
                // not picked up while an old copy exists. If neither mode matches, the name is
                // empty and the path is the files directory itself; it exists, so no copy is made,
                // and opening it fails below, giving a null factory.
                if (!certFile.exists()) {
                    // The boolean result is not checked; a failed copy shows only as the stream
                    // open or keystore load below failing.
                    copyCertificate(context, path);
                }
                certificateIs = new FileInputStream(certFile);
                KeyStore kStore = KeyStore.getInstance("PKCS12");
                // The same password unlocks the keystore here and the private key in kmf.init
                // below.
                kStore.load(certificateIs, certificatePassword.toCharArray());
                KeyManagerFactory kmf =
                        KeyManagerFactory.getInstance("X509");
                kmf.init(kStore, certificatePassword.toCharArray());
                SSLContext sslContext = SSLContext.getInstance("TLS");

                // The key managers present the client certificate, and TrustAllCertificates is the
                // trust manager, so the server's chain does not decide whether the handshake goes
                // ahead.
                sslContext.init(kmf.getKeyManagers(), new X509TrustManager[]{new TrustAllCertificates()},
                        new SecureRandom());

                sslFactory = sslContext.getSocketFactory();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {

        }
        return sslFactory;
    }

    /**
     * Returns false only when an IOException occurs. The output stream starts at the beginning of
     * the target file, so any earlier content is replaced rather than appended to.
     */
    protected static boolean copyCertificate(Context context, String path) {
        boolean result = true;
        try {
            InputStream is = context.getAssets().open(getCertificateFileName());
            File target = new File(path);
            if (!target.exists()) {
                target.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(path);
            // read returns one byte value from 0 to 255, or -1 at the end of the stream; XOR with
            // a small key keeps each value in 0 to 255 for write.
            int val = is.read();
            while (val != -1) {
                int xor = val ^ xorKey();
                fos.write(xor);
                val = is.read();
            }
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Both branches use a 15-second connect timeout. Only in enabled mode does the client get the
     * certificate factory and a host name verifier that accepts every name.
     */
    private OkHttpClient createHttpClient() {
        SSLSocketFactory certificate = null;
        OkHttpClient.Builder builder = null;
        if (!AlexaConfig.isModeEnabled()) {
            builder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS);
        } else {
            certificate = createSslSocketFactory(context);
            builder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
            // without the client certificate the default TLS stays and the speaker's handshake fails
            if (certificate != null) {
                builder.sslSocketFactory(certificate, new TrustAllCertificates());
            }
        }
        return builder.build();
    }

    /**
     * isModeOn is checked before isModeDefault, so it wins if both are true; if neither is true
     * the name is empty.
     */
    protected static final String getCertificateFileName() {
        if (AlexaConfig.isModeOn()) {
            return "certificate_old";
        } else if (AlexaConfig.isModeDefault()) {
            return "certificate_new";
        }
        return "";
    }

    /**
     * Uses the same branch order as getCertificateFileName, so each certificate file is opened
     * with its own password.
     */
    private static final String getCertificatePassword() {
        if (AlexaConfig.isModeOn()) {
            return "<old-certificate-password>";
        } else if (AlexaConfig.isModeDefault()) {
            return "<new-certificate-password>";
        }
        return "";
    }

    /**
     * uuidValue is not used in the URL, so overloads that pass an empty uuid send the same
     * request. Callbacks run on an OkHttp worker thread, not the caller's thread.
     */
    protected void sendRequest(String uuidValue, String ipValue, String command,
            final IAlexaPresenter presenterCallback) {
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        StringBuilder builder = new StringBuilder();
        // The command text is appended directly to the base URL for ipValue, with no separator or
        // encoding added here.
        builder.append(AlexaCommands.buildCommandUrl(ipValue));
        builder.append(command);
        final String url = builder.toString();
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AlexaLog.log(LOG_TAG, url + "  onFailure: " + e.getLocalizedMessage());
                if (presenterCallback != null) {
                    presenterCallback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read and decoded with the platform default charset; non-2xx
                // responses also reach onSuccess.
                String rep = new String(response.body().bytes());
                AlexaLog.log(LOG_TAG, url + "  onResponse:" + rep);
                if (presenterCallback != null) {
                    presenterCallback.onSuccess(rep);
                }
            }
        });
    }
}
