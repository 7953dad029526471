/*
 * Builds an OkHttpClient that presents a client certificate over TLS. A subclass supplies an asset
 * name and a password. When the decoded file is missing, the asset is copied into app files
 * storage with each byte XOR-ed by getKeyByte, and the file is then loaded as a PKCS12 key store
 * whose keys, together with SdkTrustManager, set up a TLS SSLContext. The constructor installs the
 * result as the inherited client only when a context exists and the socket factory was built.
 * Timeouts come from NetworkConfig, in seconds.
 */
package com.zentalia.network;

import android.content.Context;

import com.android.wiimu.app.ZentaliaManager;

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

import okhttp3.OkHttpClient;

public class BaseHttpClient extends HttpApiClient {

    SdkTrustManager trustManager = new SdkTrustManager();
    /**
     * Set when the field initializers run, which is after HttpApiClient's constructor and before
     * the body below, so getPassword overrides can use it during construction.
     */
    protected Context context = ZentaliaManager.getInstance().getContext();

    /**
     * Single-byte XOR key. Applying it twice gives back the original byte, for example 0x41 ^ 2 =
     * 0x43 and 0x43 ^ 2 = 0x41. The method is final, so subclasses cannot change the key.
     */
    protected final int getKeyByte() {
        return 2;
    }
    /**
     * The base class returns empty values here, and subclasses override the asset name and the
     * password.
     */
    protected String getAssetName() {
        return "";
    }
    /**
     * Copies the asset named by getAssetName to assetLoc one byte at a time, XOR-ing each byte
     * with getKeyByte. It returns true when the copy finishes and false on any IOException.
     */
    protected boolean copyCertificate(String assetLoc) {
        InputStream assetStream;
        try {
            assetStream = ZentaliaManager.getInstance().getContext()
                    .getAssets().open(getAssetName());

            // read file one by one
            int value = 0;
            File file = new File(assetLoc);
            // Any existing content is truncated by the FileOutputStream opened next.
            if(!file.exists()){
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(assetLoc);

            // read returns one byte as 0 to 255, or -1 at the end, so the loop stops only at the
            // end of the stream.
            while((value = assetStream.read()) != -1) {
                // each byte of the asset is XOR-ed with the key byte
                value ^= getKeyByte();
                fos.write(value);
            }

            assetStream.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    protected String getPassword() {
        return "";
    }
    /**
     * Returns a TLS socket factory, or null if any step throws, since each exception is caught and
     * only printed. The decoded copy is made only when the file is missing, so a file already in
     * files storage is reused as it is. The same password opens the key store and recovers its
     * keys.
     */
    protected SSLSocketFactory createSslSocketFactory()  {
        String password = getPassword();
        try {
            String saveFileName = context.getFilesDir().getAbsolutePath() + File.separator + getAssetName();
            File certFile = new File(saveFileName);
            InputStream ins = null;
            if(!certFile.exists()) {
                // The result of copyCertificate is not checked. A failed copy shows up as an
                // exception when the file is opened or loaded, and the method then returns null.
                copyCertificate(saveFileName);
                ins = new FileInputStream(certFile);

            } else {
                ins = new FileInputStream(certFile);
            }



            KeyStore keyStore = KeyStore.getInstance ("PKCS12");
            keyStore.load(ins, password.toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, password.toCharArray());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), new X509TrustManager[]{trustManager},new SecureRandom());
            return sslContext.getSocketFactory();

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
        } catch (Throwable ex) {
        }

        return null;
    }

    /**
     * Returns early, leaving client as the superclass constructor set it, when there is no context
     * or the socket factory could not be built.
     */
    public BaseHttpClient(){
        super();
        if(context == null) return;
        SSLSocketFactory socketFactory = createSslSocketFactory();
        if(socketFactory == null) return;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(NetworkConfig.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(NetworkConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .connectTimeout(NetworkConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });

        // From Android 10 (API 29, Q) the trust manager is passed together with the factory. Older
        // versions use the single-argument overload.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.Q) {
            builder = builder.sslSocketFactory(socketFactory, trustManager);
        } else {
            builder = builder.sslSocketFactory(socketFactory);
        }

        client = builder.build();

    }

}
