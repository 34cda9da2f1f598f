// Stand-in for the forum server that can't be had here: serves the app's whole protocol on one loopback port.
package forumstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP side: POST /api/{method} (ForumData), picture upload and download, the config files, the
 * analytics and crash uploads, version.txt, the licence page, the RSA public key and the feedback gate
 * (/dbgatequery), which runs the SQL it is given on an in-memory H2 database with a feedback table.
 * The SQL runs as a database user that may only read and insert into that table.
 */
public class ForumServer
{
    private static final Charset        UTF8        = Charset.forName("UTF-8");
    private static final AtomicInteger  instances   = new AtomicInteger();

    private final ForumData             data        = new ForumData();
    private final List<JSONObject>      statEvents  = new ArrayList<>();
    private final Map<String, String>   crashDumps  = new LinkedHashMap<>();
    private final String                publicKey;
    private final String                dbUrl;
    private final Connection            dbOwner;
    private final HttpServer            server;
    private final ExecutorService       executor;

    private ForumServer(int port) throws IOException {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair keyPair = gen.generateKeyPair();
            publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

            // The owner connection keeps the in-memory database alive until stop().
            dbUrl = "jdbc:h2:mem:forumstub" + instances.incrementAndGet();
            dbOwner = connect("sa", "");
            try (Statement st = dbOwner.createStatement()) {
                st.execute("CREATE TABLE feedback (id INT AUTO_INCREMENT PRIMARY KEY, app VARCHAR(100), "
                        + "ver VARCHAR(50), commit_time VARCHAR(50), machine VARCHAR(100), osver VARCHAR(50), "
                        + "type VARCHAR(50), caption VARCHAR(200), content CLOB)");
                st.execute("CREATE USER gate PASSWORD 'gate'");
                st.execute("GRANT SELECT, INSERT ON feedback TO gate");
            }
        } catch (Exception e) {
            throw new IOException("forum server set-up failed", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "forumstub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ForumServer start(int port) throws IOException {
        return new ForumServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            dbOwner.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The analytics events received so far, each with the deviceId of its upload. */
    public List<JSONObject> statEvents() {
        synchronized (statEvents) {
            return new ArrayList<>(statEvents);
        }
    }

    /** The reports (reportUser) received so far, oldest first. */
    public List<JSONObject> reports() {
        return data.reports();
    }

    /** The crash dumps received so far: file name to text. */
    public Map<String, String> crashDumps() {
        synchronized (crashDumps) {
            return new LinkedHashMap<>(crashDumps);
        }
    }

    private String                      heldText;
    private CountDownLatch              heldArrived;
    private CountDownLatch              heldGate;

    /** The next API call whose method name or body holds the text waits (10 s at most) until release(). */
    public synchronized void holdNext(String text) {
        heldText = text;
        heldArrived = new CountDownLatch(1);
        heldGate = new CountDownLatch(1);
    }

    /** Whether the held call came within 10 s. */
    public boolean awaitHeld() throws InterruptedException {
        return heldArrived.await(10, TimeUnit.SECONDS);
    }

    public void release() {
        heldGate.countDown();
    }

    private void holdIfAsked(String method, String body) {
        CountDownLatch arrived, gate;
        synchronized (this) {
            if (heldText == null || !(method.equals(heldText) || body.contains(heldText)))
                return;
            heldText = null;
            arrived = heldArrived;
            gate = heldGate;
        }
        arrived.countDown();
        try {
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());

        if (path.equals("/api/uploadPicture")) {
            String name = query.get("name");
            boolean ok = name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\");
            if (ok)
                data.putPicture(name, body);
            json(ex, 200, code(ok ? ForumData.OK : ForumData.BAD_REQUEST));
        } else if (path.equals("/api/getServerPublicKey")) {
            JSONObject answer = code(ForumData.OK);
            answer.put("data", publicKey);
            json(ex, 200, answer);
        } else if (path.startsWith("/api/")) {
            JSONObject params = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, UTF8));
            holdIfAsked(path.substring("/api/".length()), new String(body, UTF8));
            JSONObject answer = data.call(path.substring("/api/".length()), params);
            json(ex, answer == null ? 404 : 200, answer == null ? code(ForumData.NOT_FOUND) : answer);
        } else if (path.equals("/product/app/config/defaultsort.txt")) {
            JSONObject sort = new JSONObject(true);
            sort.put("headline", "12");
            sort.put("information", "13");
            sort.put("encyclopedia", "14");
            sort.put("forum", "16");
            sort.put("questionanswer", "16");
            json(ex, 200, sort);
        } else if (path.equals("/product/app/config/serverlist.txt")) {
            JSONObject server = new JSONObject(true);
            server.put("name", "dataserver");
            server.put("host", "127.0.0.1:" + port());
            JSONObject list = new JSONObject();
            list.put("servers", new JSONArray(java.util.Collections.<Object>singletonList(server)));
            json(ex, 200, list);
        } else if (path.equals("/product/app/config/license.html")) {
            reply(ex, 200, "text/html; charset=UTF-8", ForumData.resource("license.html"));
        } else if (path.equals("/product/app/config/version.txt")) {
            json(ex, 200, data.version);
        } else if (path.equals("/product/app/stat/upload")) {
            JSONObject upload = JSON.parseObject(new String(body, UTF8));
            synchronized (statEvents) {
                for (Object o : upload.getJSONArray("events")) {
                    JSONObject event = (JSONObject) o;
                    event.put("deviceId", upload.getString("deviceId"));
                    statEvents.add(event);
                }
            }
            json(ex, 200, code(ForumData.OK));
        } else if (path.equals("/product/app/crash/upload")) {
            synchronized (crashDumps) {
                crashDumps.put(query.get("name"), new String(body, UTF8));
            }
            json(ex, 200, code(ForumData.OK));
        } else if (path.startsWith("/MamaMia2/Release/Picture/")) {
            byte[] picture = data.picture(path.substring("/MamaMia2/Release/Picture/".length()));
            if (picture == null)
                reply(ex, 404, "text/plain", "no such picture".getBytes(UTF8));
            else
                reply(ex, 200, "image/png", picture);
        } else if (path.equals("/dbgatequery")) {
            dbGate(ex, query);
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(UTF8));
        }
    }

    /** Runs sql on the named database; the result as an HTML page (a table, or the update count). */
    private void dbGate(HttpExchange ex, Map<String, String> query) throws IOException {
        String sql = query.get("sql");
        if (!"feedback".equals(query.get("db")) || sql == null || sql.isEmpty()) {
            reply(ex, 400, "text/plain", "unknown db or no sql".getBytes(UTF8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>");
        try (Connection conn = connect("gate", "gate");
             Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                html.append("<table><tr>");
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    html.append("<th>").append(escape(meta.getColumnLabel(i))).append("</th>");
                html.append("</tr>");
                while (rs.next()) {
                    html.append("<tr>");
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        html.append("<td>").append(escape(rs.getString(i))).append("</td>");
                    html.append("</tr>");
                }
                html.append("</table>");
            } else {
                html.append("<p>").append(st.getUpdateCount()).append(" row(s) affected</p>");
            }
        } catch (SQLException e) {
            reply(ex, 500, "text/html; charset=UTF-8",
                    ("<html><body><p>" + escape(e.getMessage()) + "</p></body></html>").getBytes(UTF8));
            return;
        }
        html.append("</body></html>");
        reply(ex, 200, "text/html; charset=UTF-8", html.toString().getBytes(UTF8));
    }

    /** Straight through H2's driver (DriverManager may not see it from a test class loader). */
    private Connection connect(String user, String password) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        return new org.h2.Driver().connect(dbUrl, props);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JSONObject code(int code) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        return answer;
    }

    private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
        reply(ex, status, "application/json; charset=UTF-8",
                JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
