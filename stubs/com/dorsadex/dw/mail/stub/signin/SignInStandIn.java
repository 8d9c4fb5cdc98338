// Stand-in for the sign-in service (the OAuth2 token endpoint an app credential calls), used by tests and the
// example; not part of the library. It answers only the client-credentials token request that azure-identity's
// ClientSecretCredential sends (with instance discovery disabled, nothing else is called), over HTTPS on loopback with
// a key pair made at start. Only credentials built by credential(...) trust that key.
package com.dorsadex.dw.mail.stub.signin;

import com.azure.core.http.HttpClient;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.core.util.Configuration;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInStandIn implements AutoCloseable {
    private static final String HOST = "127.0.0.1";
    private static final long EXPIRES_IN_SECONDS = 3599;

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, Instant> issuedTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final SslContext clientSslContext;

    private SignInStandIn(String tenantId, String clientId, String clientSecret) throws IOException,
            GeneralSecurityException, InterruptedException {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        char[] password = randomToken().toCharArray();
        KeyStore keyStore = makeKeyStore(password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(keyManagers.getKeyManagers(), null, null);
        clientSslContext = SslContextBuilder.forClient()
                .trustManager((X509Certificate) keyStore.getCertificate("signin"))
                .build();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in with one registered app: tenant id, client (application) id and its secret. */
    public static SignInStandIn start(String tenantId, String clientId, String clientSecret) {
        try {
            return new SignInStandIn(tenantId, clientId, clientSecret);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the sign-in stand-in", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting the sign-in stand-in", e);
        }
    }

    /** The authority host to give ClientSecretCredentialBuilder.authorityHost, e.g. https://127.0.0.1:40123. */
    public String authorityHost() {
        return "https://" + HOST + ":" + server.getAddress().getPort();
    }

    /**
     * A credential for the registered tenant and client id with the given secret, pointed at this stand-in. Only this
     * credential's HTTP client trusts the stand-in's certificate; JVM-wide trust is left alone.
     */
    public ClientSecretCredential credential(String secret) {
        HttpClient httpClient = new NettyAsyncHttpClientBuilder(
                reactor.netty.http.client.HttpClient.create().secure(ssl -> ssl.sslContext(clientSslContext)))
                .configuration(Configuration.NONE) // no proxy from the environment for loopback
                .build();
        return new ClientSecretCredentialBuilder()
                .tenantId(tenantId)
                .clientId(clientId)
                .clientSecret(secret)
                .authorityHost(authorityHost())
                .disableInstanceDiscovery() // else MSAL asks login.microsoftonline.com about the authority
                .httpClient(httpClient)
                .build();
    }

    /** True if the token was issued by this stand-in and has not expired. */
    public boolean isIssued(String token) {
        Instant expiry = token == null ? null : issuedTokens.get(token);
        return expiry != null && Instant.now().isBefore(expiry);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            // The request path must contain exactly the tenant id given at start, while the real
            // endpoint also accepts a tenant's domain name. The scope field is never read, whereas
            // the real v2.0 endpoint refuses a client-credentials request that has no scope.
            boolean tokenRequest = "POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().equals("/" + tenantId + "/oauth2/v2.0/token")
                    && "client_credentials".equals(form.get("grant_type"));
            if (!tokenRequest) {
                send(exchange, 400, "{\"error\":\"invalid_request\",\"error_description\":\"Not a token request\"}");
            } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                // Error bodies here hold only error and error_description, while the real service
                // also returns error codes, a timestamp, a trace id and a correlation id.
                send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client secret\"}");
            } else {
                // The access token is 32 random bytes in unpadded base64url, so 43 characters that
                // mean nothing. The real service issues a signed JWT, so code that reads claims
                // from the token gets none here. Only isIssued, which looks tokens up in
                // issuedTokens, can check one.
                String token = randomToken();
                issuedTokens.put(token, Instant.now().plusSeconds(EXPIRES_IN_SECONDS));
                send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN_SECONDS
                        + ",\"ext_expires_in\":" + EXPIRES_IN_SECONDS + ",\"access_token\":\"" + token + "\"}");
            }
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store, no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A fresh self-signed key pair for 127.0.0.1, made with the JDK's keytool into a temporary PKCS12 file. */
    private static KeyStore makeKeyStore(char[] password) throws IOException, GeneralSecurityException,
            InterruptedException {
        Path dir = Files.createTempDirectory("signin-stand-in");
        Path file = dir.resolve("key.p12");
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "signin", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST, "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true)
                    .start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
                keytool.destroyForcibly();
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, password);
            }
            return keyStore;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }
}
