/*
 * Stand-in for the statistics cloud the app's statistics SDK (app.statistics.StatisticConfigure) talks to:
 *  - the statistics server at api.statsvc.example: device registration (/datav2/app/device/info, accepted only with the
 *    app key the run is configured with, system property harmanbar.statistics.key) and log upload configuration
 *    (/datav2/log/upload: temporary S3 credentials, bucket, object key, download URL, the mail's metadata names); every
 *    request's LKP1 signature is checked;
 *  - the Firehose stream it hands out for events (the AWS SigV4 signature is checked with the secret key it handed out);
 *  - the S3 bucket the logs go to: PUT stores the object with its metadata (for the credentials it handed out), GET
 *    serves it at the download URL.
 * The app's placeholder hosts stay: start() points the JVM at this cloud with its settings https.proxyHost/Port (a
 * CONNECT proxy on loopback that tunnels the cloud's hosts to its HTTPS server and refuses others; loopback is not
 * proxied) and javax.net.ssl.trustStore (a self-signed certificate for those hosts, made once with the JDK's keytool).
 * After stop() the settings stay, so the app's requests fail as with an unreachable cloud.
 */
package standin;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs one loopback HTTPS server that plays all of the cloud's services at once, choosing the
 * service in handle from the request's Host header and method, plus a CONNECT proxy whose tunnels
 * carry the app's TLS through to that server unchanged. The static maps are the state the services
 * share: a device registration or upload configuration puts freshly made random keys into
 * firehoseKeys or s3Keys, and putRecordBatch, headBucket and putObject accept only those keys, so
 * a client has to ask the statistics endpoints before Firehose or S3 will take its data. What
 * those two accept lands in events and bucket, which are never cleared, so they survive stop and
 * start and are read back by the console's bucket command or by tests. start and stop are
 * synchronized, and each does nothing when the cloud is already in that state.
 */
public final class Cloud {
    public static final String STATS_HOST = "api.statsvc.example";
    public static final String FIREHOSE_HOST = "firehose.us-east-1.amazonaws.com";
    public static final String BUCKET = "statsvc-logs";
    public static final String BUCKET_HOST = BUCKET + ".s3.amazonaws.com";
    /** Where the S3 client first asks (HEAD) which region the bucket is in. */
    private static final String BUCKET_REGION_HOST = BUCKET + ".s3-us-west-1.amazonaws.com";
    /** The mail's metadata names (content, subject, recipients), as the upload configuration lists them. */
    public static final List<String> MAIL_HEADERS = List.of("mail-content", "mail-subject", "mail-recipients");
    private static final String STREAM = "harmanbar-events";
    private static final String PASSWORD = "standin";

    /** An object in the bucket: its bytes and its user metadata (names without x-amz-meta-). */
    public static final class StoredObject {
        public final byte[] data;
        public final Map<String, String> metadata;

        StoredObject(byte[] data, Map<String, String> metadata) {
            this.data = data;
            this.metadata = metadata;
        }
    }

    private static final Map<String, StoredObject> bucket = new ConcurrentHashMap<>();
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Secret key and session token of each access key handed out, for Firehose and for S3. */
    private static final Map<String, String[]> firehoseKeys = new ConcurrentHashMap<>();
    private static final Map<String, String[]> s3Keys = new ConcurrentHashMap<>();
    private static final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private static final Gson gson = new Gson();
    private static File keyStore;
    private static HttpsServer server;
    private static ServerSocket proxy;

    private Cloud() {
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        // The first provider's TLS (Conscrypt under Robolectric, which also breaks the JDK's own TLS server).
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore()), PASSWORD.toCharArray());
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Cloud::handle);
        server.setExecutor(Executors.newCachedThreadPool(daemon("cloud")));
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = proxy;
        daemon("cloud proxy").newThread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    daemon("cloud tunnel").newThread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", new File(keyStore.getParentFile(), "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            proxy.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        server.stop(0);
        for (Socket socket : tunnels) close(socket);
        server = null;
        proxy = null;
    }

    /** The bucket's objects by key. */
    public static Map<String, StoredObject> bucket() {
        return bucket;
    }

    /** The events Firehose received (each one JSON line), oldest first. */
    public static List<String> events() {
        return events;
    }

    /** Starts the cloud for the console, and its commands: cloud start|stop, bucket. */
    public static void register() {
        try {
            start();
        } catch (Exception e) {
            Console.print("cloud did not start: " + e);
        }
        Console.command("cloud", "cloud start|stop     start or stop the stand-in statistics cloud and S3 bucket", args -> {
            if (!args.isEmpty() && args.get(0).equals("stop")) stop();
            else start();
            Console.print("cloud " + (isRunning() ? "running (https proxy 127.0.0.1:" + System.getProperty("https.proxyPort") + ")" : "stopped"));
        });
        Console.command("bucket", "bucket               list the S3 bucket: keys, mail metadata, archive entries", args -> {
            Console.print("bucket " + BUCKET + ": " + bucket.size() + " object(s), " + events.size() + " event(s) received");
            for (Map.Entry<String, StoredObject> entry : bucket.entrySet()) Console.print(describe(entry.getKey(), entry.getValue()));
        });
    }

    public static String describe(String key, StoredObject object) {
        StringBuilder text = new StringBuilder(key + " (" + object.data.length + " bytes) https://" + BUCKET_HOST + "/" + key);
        for (Map.Entry<String, String> meta : object.metadata.entrySet()) {
            String value;
            try {
                value = new String(Base64.getDecoder().decode(meta.getValue()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                value = meta.getValue();
            }
            text.append("\n  ").append(meta.getKey()).append(": ").append(value.replace("\n", "\n    "));
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(object.data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                text.append("\n  entry ").append(entry.getName()).append(" ").append(zip.readAllBytes().length).append(" bytes");
            }
        } catch (IOException e) {
            text.append("\n  not a zip: ").append(e);
        }
        return text.toString();
    }

    // ---- the network route: a CONNECT proxy tunnelling the cloud's hosts to the HTTPS server

    private static boolean serves(String host) {
        return host.equals(STATS_HOST) || host.equals(FIREHOSE_HOST) || host.equals(BUCKET_HOST) || host.equals(BUCKET_REGION_HOST);
    }

    private static void tunnel(Socket client) {
        tunnels.add(client);
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // headers of the CONNECT request
            }
            String host = request.length > 1 && request[0].equals("CONNECT") ? request[1].replaceFirst(":\\d+$", "") : "";
            HttpsServer target = server;
            if (!serves(host) || target == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort());
            tunnels.add(upstream);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon("cloud tunnel").newThread(() -> pipe(upstream, client)).start();
            pipe(client, upstream);
        } catch (IOException e) {
            // the client or the cloud went away
        } finally {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static void close(Socket socket) {
        tunnels.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** A key pair and self-signed certificate for the cloud's hosts (keytool), and a trust store holding the certificate. */
    private static synchronized File keyStore() throws Exception {
        if (keyStore != null) return keyStore;
        File dir = Files.createTempDirectory("standin-cloud").toFile();
        dir.deleteOnExit();
        File file = new File(dir, "cloud.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
                "-alias", "cloud", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=stand-in cloud",
                "-ext", "SAN=dns:" + STATS_HOST + ",dns:" + FIREHOSE_HOST + ",dns:" + BUCKET_HOST + ",dns:" + BUCKET_REGION_HOST)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud", load(file).getCertificate("cloud"));
        try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
            trust.store(out, PASSWORD.toCharArray());
        }
        file.deleteOnExit();
        new File(dir, "trust.p12").deleteOnExit();
        keyStore = file;
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    // ---- the HTTPS server: statistics server, Firehose, S3

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (host.equals(STATS_HOST) && method.equals("POST")) {
                if (!signedByApp(exchange, host, path, body)) {
                    reply(exchange, 403, "{\"message\":\"signature does not match\"}");
                } else if (path.equals("/datav2/app/device/info")) {
                    registerDevice(exchange, body);
                } else if (path.equals("/datav2/log/upload")) {
                    uploadConfig(exchange, body);
                } else {
                    reply(exchange, 404, "{\"message\":\"not found\"}");
                }
            } else if (host.equals(FIREHOSE_HOST) && method.equals("POST")) {
                putRecordBatch(exchange, host, path, body);
            } else if ((host.equals(BUCKET_HOST) || host.equals(BUCKET_REGION_HOST)) && method.equals("HEAD")) {
                headBucket(exchange);
            } else if (host.equals(BUCKET_HOST) && method.equals("PUT")) {
                putObject(exchange, path.substring(1), body);
            } else if (host.equals(BUCKET_HOST) && method.equals("GET")) {
                getObject(exchange, path.substring(1));
            } else {
                reply(exchange, 404, "{\"message\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 500, "{\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** The statistics server's check of the LKP1 signature the SDK's RequestSigningInterceptor puts on a request. */
    static boolean signedByApp(HttpExchange exchange, String host, String path, byte[] body) throws Exception {
        String date = header(exchange, "X-Zentalia-Date");
        String uuid = header(exchange, "X-Zentalia-Uuid");
        String project = header(exchange, "X-Zentalia-Project");
        String origin = header(exchange, "X-Zentalia-Origin");
        String authorization = header(exchange, "Authorization");
        if (date.length() < 8 || authorization.isEmpty()) return false;
        String signedHeaders = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";
        String canonical = exchange.getRequestMethod() + "\n" + path + "\n\n"
                + "host:" + host + "\nx-zentalia-date:" + date + "\nx-zentalia-origin:" + origin
                + "\nx-zentalia-project:" + project + "\nx-zentalia-uuid:" + uuid + "\n\n"
                + signedHeaders + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body));
        String scope = date.substring(0, 8) + "/" + origin + "/" + project + "/zentalia_request";
        String toSign = "LKP1-HMAC-SHA256\n" + date + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("LKP1" + uuid).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[]{date.substring(0, 8), origin, project, "zentalia_request"}) key = hmac(key, part);
        return authorization.equals("LKP1-HMAC-SHA256 Credential=zentalia/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + hex(hmac(key, toSign)));
    }

    private static void registerDevice(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject device = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String appKey = device.has("appKey") ? device.get("appKey").getAsString() : "";
        if (!appKey.equals(System.getProperty("harmanbar.statistics.key", ""))) {
            reply(exchange, 401, "{\"message\":\"unknown app key\"}");
            return;
        }
        String accessKey = "AKIA" + token(8);
        String secretKey = token(20);
        firehoseKeys.put(accessKey, new String[]{secretKey, token(16)});
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> aws = new LinkedHashMap<>();
        aws.put("remoteEnabled", 1);
        aws.put("appLevel", "[\"INFO\",\"WARNING\",\"ERROR\"]");
        aws.put("expireTime", utc.format(new Date(System.currentTimeMillis() + 3_600_000)));
        aws.put("endpoint", "https://" + FIREHOSE_HOST);
        aws.put("contentType", "application/x-amz-json-1.1");
        aws.put("target", "Firehose_20150804.PutRecordBatch");
        aws.put("serviceName", "firehose");
        aws.put("region", "us-east-1");
        aws.put("streamName", STREAM);
        aws.put("accessKey", accessKey);
        aws.put("secretKey", secretKey);
        aws.put("sessionToken", firehoseKeys.get(accessKey)[1]);
        reply(exchange, 200, gson.toJson(Map.of("message", "success", "data", Map.of("awsMessage", aws))));
    }

    private static void uploadConfig(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject params = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        String accessKey = "ASIA" + token(8);
        String[] secret = {token(20), token(16)};
        s3Keys.put(accessKey, secret);
        String key = "logs/" + text(params, "appName") + "/" + text(params, "uuid") + "/" + text(params, "confirmationID")
                + "-" + System.currentTimeMillis() + ".zip";
        Map<String, Object> aws = new LinkedHashMap<>();
        aws.put("accessKey", accessKey);
        aws.put("secretKey", secret[0]);
        aws.put("sessionToken", secret[1]);
        aws.put("bucket", BUCKET);
        aws.put("objectKey", key);
        aws.put("downloadUrl", "https://" + BUCKET_HOST + "/" + key);
        aws.put("emailHeaders", MAIL_HEADERS);
        reply(exchange, 200, gson.toJson(Map.of("message", "success", "data", Map.of("awsMessage", aws))));
    }

    /** Firehose PutRecordBatch, signed (AWS SigV4) with a key pair the statistics server handed out. */
    private static void putRecordBatch(HttpExchange exchange, String host, String path, byte[] body) throws Exception {
        String[] credential = credential(exchange);
        String[] secret = credential == null ? null : firehoseKeys.get(credential[0]);
        if (secret == null) {
            // the SDK reads an unknown (expired) key from a 200 answer carrying this message
            reply(exchange, 200, "{\"__type\":\"UnrecognizedClientException\",\"message\":\"The security token included in the request is invalid.\"}");
            return;
        }
        String signedHeaders = header(exchange, "Authorization").replaceFirst(".*SignedHeaders=([^,]*).*", "$1");
        DefaultRequest<Void> request = new DefaultRequest<>(credential[3]);
        request.setEndpoint(URI.create("https://" + host + path));
        request.setHttpMethod(HttpMethodName.valueOf(exchange.getRequestMethod()));
        request.setContent(new ByteArrayInputStream(body));
        for (String name : signedHeaders.split(";")) {
            // the signer adds Host and X-Amz-Date itself
            if (!name.equals("host") && !name.equals("x-amz-date")) request.addHeader(name, header(exchange, name));
        }
        SimpleDateFormat amzDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
        amzDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = amzDate.parse(header(exchange, "X-Amz-Date"));
        AWS4Signer signer = new AWS4Signer() {
            {
                overriddenDate = date;
            }
        };
        signer.setRegionName(credential[2]);
        signer.setServiceName(credential[3]);
        signer.sign(request, new BasicAWSCredentials(credential[0], secret[0]));
        if (!request.getHeaders().get("Authorization").equals(header(exchange, "Authorization"))) {
            reply(exchange, 403, "{\"__type\":\"InvalidSignatureException\",\"message\":\"The request signature we calculated does not match the signature you provided.\"}");
            return;
        }
        JsonObject batch = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (!STREAM.equals(text(batch, "DeliveryStreamName"))) {
            reply(exchange, 400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"no stream " + text(batch, "DeliveryStreamName") + "\"}");
            return;
        }
        JsonArray responses = new JsonArray();
        for (JsonElement record : batch.getAsJsonArray("Records")) {
            events.add(new String(Base64.getDecoder().decode(record.getAsJsonObject().get("Data").getAsString()), StandardCharsets.UTF_8).trim());
            JsonObject id = new JsonObject();
            id.addProperty("RecordId", token(12));
            responses.add(id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("FailedPutCount", 0);
        answer.addProperty("Encrypted", false);
        answer.add("RequestResponses", responses);
        reply(exchange, 200, answer.toString());
    }

    /** S3 HeadBucket: the bucket's region. */
    private static void headBucket(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
        // Any access key from an upload configuration gets 200 here, with no check of the
        // signature, the session token or the bucket name, and the region is always us-east-1.
        // Real S3 verifies the request's signature.
        exchange.sendResponseHeaders(s3Keys.containsKey(accessKey(exchange)) ? 200 : 403, -1);
    }

    /** S3 PutObject with the temporary credentials of an upload configuration; the body may be aws-chunked. */
    private static void putObject(HttpExchange exchange, String key, byte[] body) throws Exception {
        String[] secret = s3Keys.get(accessKey(exchange));
        // Only the access key and its session token are checked here, not the request's signature.
        // Real S3 verifies that signature and rejects a mismatch with SignatureDoesNotMatch.
        if (secret == null || !secret[1].equals(header(exchange, "X-Amz-Security-Token"))) {
            reply(exchange, 403, "<Error><Code>InvalidAccessKeyId</Code><Message>The AWS Access Key Id you provided does not exist in our records.</Message></Error>");
            return;
        }
        // unchunk drops each chunk's chunk-signature without checking it, whereas S3 verifies
        // every chunk signature of an aws-chunked upload.
        if (header(exchange, "X-Amz-Content-Sha256").startsWith("STREAMING-")) body = unchunk(body);
        Map<String, String> metadata = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-amz-meta-")) metadata.put(name.substring("x-amz-meta-".length()), entry.getValue().get(0));
        }
        // The key is the raw request path without its leading slash and stays percent-encoded,
        // whereas S3 decodes the path into the object key. As in S3, a second PUT to the same key
        // replaces the stored object.
        bucket.put(key, new StoredObject(body, metadata));
        exchange.getResponseHeaders().add("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    /** The download URL: the object with its metadata. */
    private static void getObject(HttpExchange exchange, String key) throws IOException {
        StoredObject object = bucket.get(key);
        if (object == null) {
            reply(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
            return;
        }
        for (Map.Entry<String, String> meta : object.metadata.entrySet()) {
            exchange.getResponseHeaders().add("x-amz-meta-" + meta.getKey(), meta.getValue());
        }
        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, object.data.length);
        exchange.getResponseBody().write(object.data);
    }

    /** aws-chunked: "size-in-hex;chunk-signature=...\r\n" data "\r\n", ending with a chunk of size 0. */
    private static byte[] unchunk(byte[] body) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0], 16)) > 0; ) {
            out.write(in.readNBytes(size));
            readLine(in);
        }
        return out.toByteArray();
    }

    /** Access key, date, region and service of an AWS4 Authorization header; null if it has none. */
    private static String[] credential(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        int start = authorization.indexOf("Credential=");
        if (!authorization.startsWith("AWS4-HMAC-SHA256") || start < 0) return null;
        String[] parts = authorization.substring(start + "Credential=".length()).split("[,\\s]")[0].split("/");
        return parts.length == 5 ? parts : null;
    }

    /** The access key of an S3 request, signed AWS4 or (as this S3 client does) "AWS key:signature". */
    private static String accessKey(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        String[] credential = credential(exchange);
        if (credential != null) return credential[0];
        return authorization.startsWith("AWS ") && authorization.contains(":") ? authorization.substring(4, authorization.indexOf(':')) : "";
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "unknown";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("<") ? "application/xml" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String token(int bytes) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, Math.min(32, bytes * 2)).toUpperCase(Locale.ROOT);
    }
}
