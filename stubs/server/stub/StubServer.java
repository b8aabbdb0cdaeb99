/*
 * Stand-in for the update mirrors, the configuration host and the download hosts: serves a
 * folder's files over HTTPS (GET and HEAD, 404 for what is not there). The certificate, for the
 * built-in mirror names and localhost, is made with keytool on the first start.
 * Run: java stubs/server/stub/StubServer.java FOLDER PORT TLS_FOLDER
 */
package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
    public static final String PASSWORD = "changeit";
    private static final String NAMES = "dns:localhost,dns:files.launcher.example,dns:s1.launcher.example,"
            + "dns:s2.launcher.example,dns:s3.launcher.example,ip:127.0.0.1";

    private final HttpsServer server;

    public StubServer(Path root, int port, Path tls) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context(tls, true)));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            long length = found ? Files.size(file) : 0;
            exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : length);
            if (found && !head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The server's keys, or with keys false the trust in them; both made on first use.
     */
    public static synchronized SSLContext context(Path tls, boolean keys) throws Exception {
        Path keyStore = tls.resolve("keystore.p12");
        Path trustStore = tls.resolve("truststore.p12");
        if (!Files.exists(trustStore)) {
            Files.createDirectories(tls);
            Files.deleteIfExists(keyStore);
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=" + NAMES, "-keystore", keyStore.toString());
            Path cert = tls.resolve("stub.cer");
            keytool("-exportcert", "-alias", "stub", "-file", cert.toString(), "-keystore", keyStore.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-keystore", trustStore.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys ? keyStore : trustStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (keys) {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, PASSWORD.toCharArray());
            context.init(factory.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            context.init(null, factory.getTrustManagers(), null);
        }
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[]{"-storetype", "PKCS12", "-storepass", PASSWORD}, 0, command, args.length + 1, 4);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process.getInputStream());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Paths.get(args[0]).toAbsolutePath().normalize(),
                Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("Stand-in server on port " + server.getPort() + " serving " + args[0]);
    }
}
