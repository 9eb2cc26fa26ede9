// Part of the stand-in for the company's web server, used by the tests and the app's start command.
//
// API (see also Request and Data):
//   StubServer.start() / get()            start once: HTTPS on 127.0.0.1:443 (stubs/server/server.p12, password
//                                         "stubpass") and HTTP on 127.0.0.1:80; registers every Pages* class below.
//   page(name, p)                         answer requests whose path is /iPhones/name (name in any case, any host).
//   procedure(name, p)                    answer callProcedureGeneric.aspx?proc=name with p instead of the data file
//                                         stubs/server/data/proc_<name>.tsv (for procedures that are not plain lists).
//                                         The page reads the procedure's arguments with Request.procArgs().
//   posts(page) / lastPost(page) / clearPosts()   every request recorded for a page, in order.
//   Page.answer: String -> text/html UTF-8, byte[] -> application/octet-stream, null -> 404.
// getOptions.aspx (rows of data/options*.tsv) and callProcedureGeneric.aspx (rows of data/proc_<name>.tsv) belong to
// PagesCore and answer from the data files, so other Pages classes add data files, not pages, for their lists.
// A request for no registered page whose path names a file under stubs/server/files/ gets that file; anything
// else gets 404. Each request is also written as one JSON line to target/stub-server/requests.log, and uploaded
// files are saved as target/stub-server/uploads/<page>/<n>-<filename>.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** Classes whose static register(StubServer) adds pages; a class not written yet is skipped. */
    private static final String[] PAGE_CLASSES = {"PagesCore", "PagesAssets", "PagesSurveys", "PagesFleet"};
    private static final File OUT = new File("target/stub-server");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The loopback address to listen on (system property stub.address); the hosts file names the same one. */
    private static final String ADDRESS = System.getProperty("stub.address", "127.0.0.1");
    private static StubServer running;

    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final Map<String, Page> procedures = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final AtomicInteger uploadCount = new AtomicInteger();

    public interface Page {
        Object answer(Request r) throws Exception;
    }

    private StubServer() {
    }

    public static synchronized StubServer start() {
        if (running != null)
            return running;
        StubServer s = new StubServer();
        OUT.mkdirs();
        for (String table : Data.tables(""))
            Data.table(table);
        for (String name : PAGE_CLASSES) {
            try {
                java.lang.reflect.Method m = Class.forName("stubserver." + name).getDeclaredMethod("register", StubServer.class);
                m.setAccessible(true);
                m.invoke(null, s);
            } catch (ClassNotFoundException e) {
                System.err.println("stub server: no " + name + " yet, skipped");
            } catch (Exception e) {
                throw new IllegalStateException("stub server: " + name + ".register failed", e);
            }
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(Data.root(), "server.p12"))) {
                ks.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Sets up the JDK's TLS tables now, before a Robolectric test installs Conscrypt as the
            // first security provider (the JDK's TLS code can't use Conscrypt's EC parameters).
            ssl.createSSLEngine();

            HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 50);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not listen on 127.0.0.1:443/80 (root needed, ports free?)", e);
        }
        running = s;
        return s;
    }

    public static StubServer get() {
        return start();
    }

    public void page(String name, Page p) {
        if (pages.putIfAbsent(name.toLowerCase(), p) != null)
            System.err.println("stub server: page " + name + " registered twice, the first one kept");
    }

    public void procedure(String name, Page p) {
        if (procedures.putIfAbsent(name.toLowerCase(), p) != null)
            System.err.println("stub server: procedure " + name + " registered twice, the first one kept");
    }

    Page procedureHook(String name) {
        return name == null ? null : procedures.get(name.toLowerCase());
    }

    public List<Request> posts(String page) {
        List<Request> list = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests)
                if (r.page.equalsIgnoreCase(page))
                    list.add(r);
        }
        return list;
    }

    public Request lastPost(String page) {
        List<Request> list = posts(page);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearPosts() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Request r = new Request(ex);
            Object answer;
            int status = 200;
            try {
                Page p = r.path.equalsIgnoreCase("/iPhones/" + r.page) ? pages.get(r.page.toLowerCase()) : null;
                answer = p != null ? p.answer(r) : Data.file(r.path.replaceFirst("^/+", ""));
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = "Server Error in '/' Application: " + e;
            }
            if (answer == null) {
                status = 404;
                answer = "404 - File or directory not found: " + r.path;
            }
            record(r, status);

            byte[] body = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "text/html; charset=utf-8");
            for (String c : r.setCookies)
                ex.getResponseHeaders().add("Set-Cookie", c);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void record(Request r, int status) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", System.currentTimeMillis());
        line.put("status", status);
        line.put("method", r.method);
        line.put("host", r.host);
        line.put("path", r.path);
        line.put("query", r.query);
        line.put("fields", r.fields);
        Map<String, String> saved = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            String fileName = String.valueOf(r.fileNames.get(f.getKey())).replaceAll("[^A-Za-z0-9._-]", "_");
            File dir = new File(OUT, "uploads/" + (r.page.isEmpty() ? "_root" : r.page));
            File file = new File(dir, uploadCount.incrementAndGet() + "-" + fileName);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(f.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            saved.put(f.getKey(), file.getPath());
        }
        line.put("files", saved);
        synchronized (requests) {
            requests.add(r);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(OUT, "requests.log"), true), StandardCharsets.UTF_8)) {
                w.write(GSON.toJson(line) + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:443 and :80");
        Thread.sleep(Long.MAX_VALUE);
    }
}
