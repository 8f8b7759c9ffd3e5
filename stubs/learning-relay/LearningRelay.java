// Stand-in for the learning relay, the app's own server, which can't be had here. It serves only
// the endpoints LearningRelayClient calls, on 127.0.0.1: a passkey challenge and its answer (the
// challenge is checked, the passkey signature is not), a pasted short-lived assertion, encrypted
// snapshot upload (the envelope is checked by decrypting it with the relay's own RSA key, then
// stored as received in <dir>/snapshots), revoke and status.
// Start: java stubs/learning-relay/LearningRelay.java [port, 0 = any free] [data dir]
// It prints "listening on http://127.0.0.1:<port>" once it is ready.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class LearningRelay {
    static final int ASSERTION_LIMIT = 16 * 1024;
    static final long SESSION_SECONDS = 15 * 60;
    static KeyPair keys;
    static String keyId = UUID.randomUUID().toString();
    static Path snapshots;
    static Set<String> challenges = new HashSet<>();
    static Instant authorizedAt, expiresAt;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("learning-relay");
        snapshots = Files.createDirectories(dir.resolve("snapshots"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", LearningRelay::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String[] answer = switch (path) {
                case "/v1/passkey/options" -> options();
                case "/v1/passkey/verify" -> verify(body);
                case "/v1/assertion" -> assertion(body);
                case "/v1/snapshots" -> upload(body);
                case "/v1/revoke" -> { authorizedAt = null; yield new String[] {"200", "{\"revoked\":true}"}; }
                case "/v1/status" -> status();
                default -> new String[] {"404", "{\"error\":\"not found\"}"};
            };
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception error) {
            System.err.println(error);
        }
    }

    static String[] options() {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(challenge);
        String id = UUID.randomUUID().toString();
        challenges.add(id + " " + encoded);
        return ok("{\"challenge_id\":\"" + id + "\",\"options\":{\"challenge\":\"" + encoded
            + "\",\"rpId\":\"localhost\",\"timeout\":60000,\"userVerification\":\"required\",\"allowCredentials\":[]}}");
    }

    // The credential's clientDataJSON must carry the challenge issued under challenge_id.
    static String[] verify(String body) {
        String id = field(body, "challenge_id"), clientData = field(body, "clientDataJSON");
        String issued = challenges.stream().filter(c -> c.startsWith(id + " ")).findFirst().orElse(null);
        if (issued == null || clientData == null) return error(401, "unknown challenge");
        challenges.remove(issued);
        String decoded = new String(Base64.getUrlDecoder().decode(clientData), StandardCharsets.UTF_8);
        if (!issued.substring(id.length() + 1).equals(field(decoded, "challenge"))) return error(401, "challenge mismatch");
        return authorize();
    }

    static String[] assertion(String body) {
        String assertion = field(body, "assertion");
        if (assertion == null || assertion.isBlank() || assertion.length() > ASSERTION_LIMIT) return error(400, "bad assertion");
        return authorize();
    }

    static String[] upload(String body) throws Exception {
        if (!authorized()) return error(401, "not authorized");
        if (!keyId.equals(field(body, "key_id"))) return error(400, "unknown key_id");
        Base64.Decoder b64 = Base64.getDecoder();
        byte[] ciphertext = b64.decode(field(body, "ciphertext"));
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ciphertext));
        if (!sha.equals(field(body, "ciphertext_sha256"))) return error(400, "ciphertext_sha256 mismatch");
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate(),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(b64.decode(field(body, "wrapped_key"))), "AES"),
            new GCMParameterSpec(128, b64.decode(field(body, "iv"))));
        aes.doFinal(ciphertext); // throws when the envelope does not decrypt
        String id = UUID.randomUUID().toString();
        Files.writeString(snapshots.resolve(id + ".json"), body);
        return ok("{\"id\":\"" + id + "\"}");
    }

    static String[] status() throws Exception {
        String pem = ("-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPublic().getEncoded())
            + "\n-----END PUBLIC KEY-----").replace("\n", "\\n");
        long count;
        try (var files = Files.list(snapshots)) { count = files.count(); }
        return ok("{\"authorized\":" + authorized() + ",\"authorized_at\":\"" + (authorizedAt == null ? "" : authorizedAt)
            + "\",\"snapshots\":" + count + ",\"public_key\":{\"key_id\":\"" + keyId
            + "\",\"algorithm\":\"RSA-OAEP-256\",\"pem\":\"" + pem + "\"}}");
    }

    static String[] authorize() {
        authorizedAt = Instant.now();
        expiresAt = authorizedAt.plusSeconds(SESSION_SECONDS);
        return ok("{\"authorized\":true,\"expires_at\":\"" + expiresAt + "\"}");
    }

    static boolean authorized() {
        return authorizedAt != null && Instant.now().isBefore(expiresAt);
    }

    // The string value of "name" in a flat JSON text (values here hold no quotes).
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String[] ok(String json) { return new String[] {"200", json}; }

    static String[] error(int code, String message) { return new String[] {String.valueOf(code), "{\"error\":\"" + message + "\"}"}; }
}
