/*
 * Builds SSLSocketFactory instances for TLS with a client certificate. Each method loads a PKCS12
 * keystore, unlocks it with a password from AesCipher.decrypt, hands its keys to a
 * KeyManagerFactory, and initializes a TLS SSLContext with those key managers and the caller's
 * trust manager. If any step throws, the method returns an SSLSocketFactoryImpl over the same
 * trust manager instead, so callers always get a factory back, though then without a client key.
 * The two methods differ only in where the keystore bytes come from and which encrypted password
 * text they decrypt. No state is kept between calls; every call builds new objects.
 */
package com.galsaza.harmanbar.request.ssl

import android.util.Base64
import com.galsaza.harmanbar.utils.AppUtil
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import rxhttp.wrapper.ssl.SSLSocketFactoryImpl

/**
 * Builds SSL socket factories that present a PKCS12 client certificate.
 *
 * When the certificate cannot be loaded, a plain socket factory over the
 * given trust manager is returned instead.
 */
object SslContextFactory {

    /**
     * Create SSL socket factory from the PKCS12 keystore in assets (alice.p12).
     *
     * @param trustManager X509TrustManager used for certificate verification
     * @return SSL socket factory configured with the client certificate, or a fallback factory on error
     */
    fun createFromAssetKeystore(trustManager: X509TrustManager): SSLSocketFactory {
        // The try covers every step, so a missing asset, a wrong password or an unsupported
        // algorithm all end in the catch below.
        return try {
            // The store type must match the file's format; with a different type, load throws and
            // the fallback is used.
            val keystore = KeyStore.getInstance("PKCS12")
            // The asset is read through the application context, so AppUtil.getContext() must be
            // usable when this runs.
            val assetStream = AppUtil.getContext().assets.open("alice.p12")
            // This one password is used both to load the store and to unlock its keys, so the key
            // entries must share the store password.
            val password = AesCipher.decrypt("5AAFDA252D9C347670AEA943F089F367A05F59FFEBE29BAECAF0142A78043AB6")
            // Loading checks the file against the password; a wrong password makes load throw an
            // IOException and sends control to the fallback.
            keystore.load(assetStream, password.toCharArray())

            // The platform's default key manager algorithm is used, so the chosen algorithm
            // depends on the runtime.
            val keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // Init reads the private-key entries with the same password, which must unlock them
            // for the client certificate to be offered.
            keyManagerFactory.init(keystore, password.toCharArray())

            // Requesting plain TLS leaves the choice of protocol version to the provider and the
            // server.
            val sslContext = SSLContext.getInstance("TLS")
            // The key managers supply the client certificate when the server asks for one, and
            // only the given trust manager judges the server chain; a fresh SecureRandom seeds the
            // context.
            sslContext.init(keyManagerFactory.keyManagers, arrayOf(trustManager), SecureRandom())

            // This factory is the value of the try expression and is tied to the context built
            // above.
            sslContext.socketFactory
        } catch (e: Exception) {
            // The exception is printed and not rethrown, so a caller gets a factory either way and
            // cannot tell which path produced it.
            e.printStackTrace()
            // The fallback keeps the caller's trust manager but has no key managers, so handshakes
            // on this path offer no client certificate.
            SSLSocketFactoryImpl(trustManager)
        }
    }

    /**
     * Create SSL socket factory from embedded PKCS12 keystore.
     *
     * @param trustManager X509TrustManager used for certificate verification
     * @return SSL socket factory configured with embedded client certificate, or a fallback factory on error
     */
    fun createFromEmbeddedKeystore(trustManager: X509TrustManager): SSLSocketFactory {
        // Like the asset method, every step sits inside the try, so a decode, load or init failure
        // ends in the same fallback.
        return try {
            val keystore = KeyStore.getInstance("PKCS12")
            // This decrypts a different encrypted text than the asset path, since the embedded
            // store has its own password.
            val password = AesCipher.decrypt("D5CC5DF78BF57D65FE90D274A1A54192")

            // The store bytes come from Base64 text held in the code, so nothing is read from
            // storage; malformed text makes decode throw an IllegalArgumentException, which the
            // catch handles.
            val keystoreBytes: ByteArray = Base64.decode(
                "MIINqQIBAzCCDW8GCSqGSIb3DQEHAaCCDWAEgg1cMIINWDCCCA8GCSqGSIb3DQEHBqCCCAAwggf8AgEAMIIH9QYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQYwDgQIX3I63YsSkXUCAggAgIIHyM8flTALA/pWT0XtIqk5Aupps1MgH+iAeEASEvNCnBommDEuTz/j835roceWJ8S/p3v+gCpBoTtJU4ojNszxD+W0cTCojpdMyzGS0s29yT50gL3t/uF2ZLLA5CHB0FCBHYcJRcRuQtzZpBIQ3gteU+mrcP5OFBBKJQlDeyEOlLF3pbOkknPHApLy42c/As4pYWuWBygs/1IkeX9He/oJTAMeFjPd4CUgRxXJtEPC+qjAY+LwjBlmWu3NoNhz5pQlQ1bsessBRNMy1NP9cbLURuWW2wQdbCGrxodaSzwu/qIJg3msAayXmkBpJZ9PzejFvGGQIJXfrDBGi4gbo6yV2g0PAJertmZBsuQ3BxFHD5tExtpYKfiv1UDwJ/yH4kTWFpBpfe9+Bvf6yzf/XWpmJhHoUcYlgNYkJYCo0WsJKQQBg/44jKYanr3QKMp3Qxc7jhA7XkozOEjcrNCR3s7LeScjSG5E8enmic6z5Yuobb1Y3oV7bhU/c+uo2FE9+QamYUsJGPFoM7zvDCoCraMaJZ0j5DgITw0BUnc4MHGGzC8XupAC66I/oNWgOqhK/3adQPa1eyn2W6GJjDNj7XqmwcBKyAhamcuo0dKyyOEthmFMACEcZuy0hjmzy1XXyhHo2qUZQF1pruotLULhu48ahoIT5n6lnSx2xBLUI2nXOsLA0Y+2Vpdyj+Uak4T5Hv4SjPrKzb4zUKSBBk2+FjEUOzeKOujMCgBiAW4Qsi+uxl4ldldnK0NcZpL6bu2MbHv7YmbxtT9mQPCFdSPrPYIBzlJ3hrG5LEwJZLZyl0dO8meerbZNECYS+Gf0a0dQEi5SU40bWSpskO4XBqmJpgHAK5i1YfJWrbimWQjO5I9EYogL1iZbCiO/jJto1D1en2DQCZ4ubEdH0/fFNLwW6aryy/xJx9cl4k2FMbhJNpF1W8jnNV9yg3oyqHd0C4RQZICC2Nv57/ArZ/NzoNTNvL6rGpg2NJS4drfP+tt3cgzDZpFyCHVIythU6RoC9eN5v7JuTLgT37Hj34K3Awr6wZwUAcdio/3hEg+ZKQcc7e250ZTKqsZlE5vZQBvucGmNfO/sXECQsv8CEQBO3i6KURgfokLEhTX7H5bohpdoaX7dFXTSEtPG7buyhmRYB94l+QvV8Oo0oailHinEs8MzXnQLW4u4xD+EI/IL7BQVnViQ2RqtvvUDl99U0G850XG1RlwGOSammlqez6PhYwSZObYpEZO++b8dmDQGZgPaVQdEqRavEFgshhH9xyUq2zo79ea4azjStOldE0BR4K8D3GuTVAXxclN8hLqgRP5iphJ+ErhjXv+MiOT8kBwylT/eqsK49KJ+yVN4id/GHzMbqs0lXn2OsWF7l2+a24zLyYX4AaAXwP8oxd7Hdie6uidhLegoXSWWUVseB4BX8xQ5Ou/1BDw6ZcTwYCic4xieNl6s7RFJdZR/7Wb9u72zoqMhum804Lwp9pnEtaDMsFN3LUxx7+THXwWD6fsj5890eLuNx3Y7mG89NnipCqPkQYDXKDACj96OhdPnmqRebpnpy5ydy7ApWEOB3P/2VGHq9SyWYHPTPr8p8WKW+xnOqOQxPQOYoeyE92Fl783Y6d/PwfupEMfnmzvv/bgOPqIhyho0zxl1Yhit/knjYQBslvNOSHb7KmpdJeu/gd76T6z7xnPFCGZHt7p97MIoA7AI4+yxdSNnZ7jml3KHD99Hp0buRIN/xKOKksnZyAQrN5NFfFFbmQqmNTHx5wactJVdwmbHo2qLJWbpF7X+lJ76dPFt1h1rBqRFnWDOIGfQinsDT9/ZymvE51xmmZV1BS0DGEIBjrhAcRtcy6+idswVwEiDB2X5ZYw+sMxMi7rNJclS3OmXCmnHV1GmTSXH0c83deM61WMzYsw5fXgZq1t70Zq+XRdrzOi+1nQ3a9wZZg2CwPNQ1h9e2lCkyDFlsltTSLaYlTBqRi33rO0eA2MAZ8NVVIYYgX7JSnSuO8kmRuGwjZ5LLyOEPED9eDLFE+Zj6F/ro6rTasF1Cl+w/FexALUarowpuCj42G9OCnCpuMK4NEgiCahoqpasRkWW1JDKPok0pU9qLX9G14RIM3dwP8g2f6vmxn1n/7dnsArXhTSVZfiGN6G30pA4youA0yA5XNU3sY+OVKh+yY5DXyoZDwmj0wvfZln1K9MGN80uB65FTazuUSOP3XhvQ3OVWzRJyUWAG+efbpdiebFHuhMJIdrhWLMo+ClocUnV6hpPm1Jo02cYett98KZiAdUPjmUCvsggBUBhIMZ74iRnhwKfMuRO6NZ34jPJTbzAbD5BgNWnDIMjiKSqiofTtHgOW9CEAS5uZ9ui32aR4qVQnX2aN0AMuVbC5odYO8Yt4gKT4kfhx9FBuXZSZ8YLMurFGnK0QwGypNC/Gl69/sGlL/+k1diDaln2ENcbLYtWydoTu9ysEfFp9wEXTNwNlhrOVeAM9PmryevVgp7EpLPOcoh48jYgxl7aCBO5dBIuym0wRJd8GBTRFUeyQKs0Bb9kjF4PmYHR7Y5oWGkO1hvo9ul8680WV6ELvjZ1HqLOooT3cgE/01tg8lLRioX2eT/d3wooUxdyZqG90gJL7IeTvbUd48oVX63zFw1JGiof+a8IA6gWaC+AUxMRV86bKV2+eDCCBUEGCSqGSIb3DQEHAaCCBTIEggUuMIIFKjCCBSYGCyqGSIb3DQEMCgECoIIE7jCCBOowHAYKKoZIhvcNAQwBAzAOBAhBAxa+JGO/0gICCAAEggTIgERVjAYKq9BUgterZK1AjvN5nEZM+BRL0873VZ/StPjiQMO0toklSOHfYfaj0XmdifbJbO6dX4twDLcYAHxE12+cG8g3CJfeCaniRx7cFuLi0sJ/a3/6Sf3ilcrHngnQ6Q5wQFo4oNsH2NcLgV1hRMo+ZPTpqJMxzUTOM5T2VSP6B4ozK/y5kT0FU/bw6EdpVC3IFo2Yk16JtN9i8wUnNYzTKc5AZHMJP3c/3UfVT8wQ39rY+kTx5bOlICGkzTEINI/hveOIbNGcLRJWl3/JcB+4BVfBYqtzhTnl9Vh0DiOflBwXMSPDbohMgOSbK0De8+2oOPzBKEvUq+IVuDht6NCZ+6NrIo5f68T+Kd9odubfVX2LzXhlt89G12WQrJ5+MBzx7Cckm6us+apx6QZtLD3WI0Xz6owMcZnT1p+uHkJ5y1Th+EG6vTQtwrR88LGHl69kSBbQeSnaSzZCKcXx6ob9yrBqnk6s41JirGMMVsDDtjpEmEIO60y6QEPkllFU1bgpCG8HMjCqiCspAJhacsi1KuAXu+IXSGIyOx5mtNiYiow3nmqqIpzA49ClRIwGOnoM+v0Lrqn8gDOwofm6V1ghiqth/7yBNqO4om+G/y+yWgvjlFSd2fySsgnzKlyu21Y3TcUh6H5NRYYd8CTSfcHH/n71MZ/7UZvzA4BzY0qeY7VofL+kvY6HC5CWD/XTj5LOdVq2UwgNR+Di5HQtsH5+78Q82ht7AF2sE6GShMJfpEHZ+A1h6UmxhruJ4hFDDg5pR+occRu+DVIEI6680xGeslGRJpEV3QSsW2RtztE1NjP8U2XtdxxHmPt4tdY3d8C0q/DekG+qEWRp9bf5a7Zq+gB2cjvIuE/m+LLItzx5LaYft+kpl7icWSCj9/H7xkbgydzoSr8GwLMyuw6jFE4GD/92/XHABIcRP6tlxxxxW8OD8kiSQz8TsfYJNZeDz31nU/8q3kk0/lngcjPlnqzKLoot1a0aWd7ZkhIV82jDfxTBzhURZBBXKNzzsi216NKfn4E/8/ugRCDahSuaO/OIlCkajiu95i2Xi76gOw1hv8g/1tyDWf6VK75TMEE7O0po3s9EJRKoUDOgmmCLN6aM3HC1bgY3o5mPCGGaNTnoOFDgt6x82HAqcTJc0cMaUlDkKR4o6q5TUWeptvXqwl0eiNWzlxzx9Kys4Shn4rSG/+8/xIPJaw9OTkjDrisTPr38Ryr8ZgUfFbf2uzzGW9J26LTxlnOBrxI1aHOsgHKevRn2LpI0/5ag3NrbaetBzuVGaECkWnYyNfgJdLyemjD/qQdrS/sYGSh3yPqLDnrusS5E36n/JBQQ1xNqM0goOEGQBpbZPWTSb3KOSnrMMutsvmWFylnirIHN7BetZqPO0PHdK/7hsJmFZ/nD4RsR2I4B+3WjXIQGIn9/s/E/mkxYaj+kynFy6UITVepSpFLahFqlu7/1DQRSzSPZu2z+aC8l/LwKnHCDsg+51IlRSJzoGUqBonWgnU71nhl6z/DajqxqqTvHY/mkCWciix5pMqXxuoTVBT1lSmTKjirMejDDPQ8BaMXFkvB+BZes0mUxL/ZgrOeKr13W3fXgUZau3WR/gM2vvIO7TBI+hYrp6lSBrqUfbvb1MSUwIwYJKoZIhvcNAQkVMRYEFJh/WKfLnKIQnIpRcuo70bCBVaYaMDEwITAJBgUrDgMCGgUABBTBQFkZ0yWoi7+aDj0X1z/cBb4ClgQIjVSijbn9B+sCAggA",
                Base64.DEFAULT
            )

            // The bytes are wrapped in an in-memory stream because KeyStore.load takes an
            // InputStream; a wrong password throws here.
            keystore.load(
                ByteArrayInputStream(keystoreBytes),
                password.toCharArray()
            )

            val keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // As in the asset path, the store password must also unlock the key entries.
            keyManagerFactory.init(keystore, password.toCharArray())

            val sslContext = SSLContext.getInstance("TLS")
            // The key managers and the caller's trust manager are combined exactly as in
            // createFromAssetKeystore.
            sslContext.init(keyManagerFactory.keyManagers, arrayOf(trustManager), SecureRandom())

            sslContext.socketFactory
        } catch (e: Exception) {
            // The failure is only printed, and the caller still gets a working factory.
            e.printStackTrace()
            // This fallback behaves like the asset path's: it keeps the trust manager but offers
            // no client certificate.
            SSLSocketFactoryImpl(trustManager)
        }
    }
}
