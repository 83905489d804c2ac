/*
 * A stand-in for a Kerberos realm and a web server that demands Negotiate, used by the tests and
 * by the README's try-out. The KDC is Apache Kerby's SimpleKdcServer and tokens are checked by the
 * JDK's own GSS acceptor; only the small HTTP handler around them is written here.
 */
package au.net.evnoto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * A KDC for realm EXAMPLE.COM on localhost over TCP, and an HTTP server on localhost that
 * answers 200 to a valid Negotiate token for HTTP/localhost or any other service principal
 * it was given, naming the client, the service and whether mutual authentication was asked.
 */
public class NegotiateRealm {

    /** The realm of the KDC */
    public static final String REALM = "EXAMPLE.COM";
    /** The JAAS entry, in the file this writes, that KerberosCredentials is pointed at */
    public static final String JAAS_ENTRY = "client";
    private static final String NEGOTIATE = "Negotiate";

    private final File directory;
    private final HttpServer server;
    private final Subject acceptor;

    /**
     * Starts the KDC with the given users, exports the service principals to a keytab, writes
     * krb5.conf and jaas.conf into the directory, and starts the HTTP server.
     *
     * @param directory
     *     Where the KDC's files, the keytab, krb5.conf and jaas.conf go
     * @param httpPort
     *     The HTTP server's port, or 0 for a free one
     * @param users
     *     User names and their passwords
     * @param services
     *     Service principals besides HTTP/localhost
     */
    public NegotiateRealm(File directory, int httpPort, Map<String, String> users, String... services)
        throws Exception {

        this.directory = directory;
        directory.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(directory);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        for (Map.Entry<String, String> user : users.entrySet()) {
            kdc.createPrincipal(user.getKey(), user.getValue());
        }
        List<String> principals = new ArrayList<String>();
        principals.add("HTTP/localhost");
        principals.addAll(Arrays.asList(services));
        File keytab = new File(directory, "http.keytab");
        keytab.delete();
        kdc.createAndExportPrincipals(keytab, principals.toArray(new String[0]));

        Files.write(getJaasConf().toPath(), (JAAS_ENTRY + " {\n"
            + "    com.sun.security.auth.module.Krb5LoginModule required;\n};\n")
            .getBytes(StandardCharsets.UTF_8));

        // The acceptor logs in from the keytab for any principal in it.
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab.getAbsolutePath());
        options.put("principal", "*");
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        LoginContext login = new LoginContext("", new Subject(), null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        login.login();
        acceptor = login.getSubject();

        server = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public File getKrb5Conf() {
        return new File(directory, "krb5.conf");
    }

    public File getJaasConf() {
        return new File(directory, "jaas.conf");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean negotiate = authorization != null && authorization.startsWith(NEGOTIATE + " ");
        int status = 401;
        String body = "Negotiate authentication required\n";
        if (negotiate) {
            try {
                final byte[] token = Base64.getDecoder().decode(authorization.substring(NEGOTIATE.length()).trim());
                final GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                byte[] reply = Subject.doAs(acceptor, (PrivilegedExceptionAction<byte[]>) () ->
                    context.acceptSecContext(token, 0, token.length));
                if (reply != null && reply.length > 0) {
                    exchange.getResponseHeaders().set("WWW-Authenticate",
                        NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
                }
                status = 200;
                body = "client=" + context.getSrcName() + "\nservice=" + context.getTargName()
                    + "\nmutual=" + context.getMutualAuthState() + "\n";
            } catch (Exception e) {
                body = e + "\n";
            }
        }
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", NEGOTIATE);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
            + (negotiate ? " with" : " without") + " a Negotiate token: " + status + " " + body.trim().replace('\n', ' '));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the realm and server until stopped, on HTTP port 8080 with files in target/realm.
     *
     * @param args
     *     users as name=password, and service principals besides HTTP/localhost
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<String, String>();
        List<String> services = new ArrayList<String>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                users.put(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                services.add(arg);
            }
        }
        NegotiateRealm realm = new NegotiateRealm(new File("target/realm").getAbsoluteFile(), 8080,
            users, services.toArray(new String[0]));
        System.out.println("Realm " + REALM + ", users " + users.keySet() + ", serving " + realm.getUrl());
        System.out.println("krb5.conf: " + realm.getKrb5Conf());
        System.out.println("JAAS file: " + realm.getJaasConf() + " (entry \"" + JAAS_ENTRY + "\")");
        Thread.currentThread().join();
    }
}
