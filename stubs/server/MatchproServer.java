/*
 * Stand-in for the matchpro web server and its image folders, for the tests and the example.
 * It answers the library's calls under /matchpro-0.4.0-TEST/, keeps its data in the matchpro MariaDB
 * (started by stubs/start-mariadb) and serves the stored images under /image-path/ and /small-image-path/.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import main.PostInfo;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public class MatchproServer {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File folder;

    private MatchproServer(File folder) {
        this.folder = folder;
    }

    /** Starts the server on 127.0.0.1 port 80, keeping images under folder; stop it with stop(0). */
    public static HttpServer start(File folder) throws IOException {
        MatchproServer handler = new MatchproServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/matchpro-0.4.0-TEST/", handler::call);
        server.createContext("/image-path/", handler::sendFile);
        server.createContext("/small-image-path/", handler::sendFile);
        server.start();
        return server;
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/matchpro", "root", "<DB_PASSWORD>");
    }

    private void call(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        if ("image".equals(action)) {
            answer = saveImages(exchange);
        } else {
            byte[] body = Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray();
            try (Connection conn = connect()) {
                answer = answer(action, JSON.parseObject(new String(body, StandardCharsets.UTF_8)), conn);
            } catch (SQLIntegrityConstraintViolationException e) {
                answer = "ERROR";
            } catch (SQLException e) {
                e.printStackTrace();
                answer = "FAILED";
            }
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String action, JSONObject json, Connection conn) throws SQLException {
        switch (action) {
            case "register":
                return update(conn, "insert into users (password, gen, email, intro, fakename, phone, birth, username)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?)", user(json));
            case "update":
                return update(conn, "update users set password = ?, gen = ?, email = ?, intro = ?, fakename = ?,"
                        + " phone = ?, birth = ? where username = ?", user(json));
            case "login":
                PreparedStatement ps = conn.prepareStatement("select 1 from users where username = ? and password = ?");
                ps.setString(1, json.getString("username"));
                ps.setString(2, json.getString("password"));
                return ps.executeQuery().next() ? "SUCCESS" : "ERROR";
            case "imagesql":
                return update(conn, "insert into uploads (username, filenames, date) values (?, ?, ?)",
                        json.getString("username"), json.getString("filenames"), json.getString("date"));
            case "share":
                if ("remark".equals(json.getString("action"))) {
                    return update(conn, "insert into remarks (post_id, content, username, time) values (?, ?, ?, ?)",
                            json.getInteger("post_id"), json.getString("content"), json.getString("username"),
                            json.getString("time"));
                }
                PostInfo post = new PostInfo(json);
                return update(conn, "insert into posts (title, content, img_num, username, img_urls, time, like_num)"
                                + " values (?, ?, ?, ?, ?, ?, ?)", post.getTitle(), post.getContent(), post.getImg_num(),
                        post.getUsername(), String.join(";", post.getImgs()), Timestamp.valueOf(post.getTime()),
                        post.getLike_num());
            default:
                return "FAILED";
        }
    }

    private static Object[] user(JSONObject json) {
        return new Object[]{json.getString("password"), json.getString("gen"), json.getString("email"),
                json.getString("intro"), json.getString("fakename"), json.getString("phone"),
                json.getString("birth"), json.getString("username")};
    }

    private static String update(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps.executeUpdate() > 0 ? "SUCCESS" : "ERROR";
    }

    private String saveImages(HttpExchange exchange) throws IOException {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File images = new File(folder, "image-path/" + day);
        File smalls = new File(folder, "small-image-path/" + day);
        images.mkdirs();
        smalls.mkdirs();
        String boundary = MediaType.parse(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Matcher name = FILE_NAME.matcher(part.headers().get("Content-Disposition"));
                if (!name.find()) {
                    continue;
                }
                File image = new File(images, name.group(1));
                Files.write(image.toPath(), part.body().readByteArray());
                BufferedImage full = ImageIO.read(image);
                if (full != null) {
                    int width = Math.max(1, full.getWidth() / 2);
                    int height = Math.max(1, full.getHeight() / 2);
                    BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                    small.createGraphics().drawImage(full, 0, 0, width, height, null);
                    String type = name.group(1).substring(name.group(1).lastIndexOf('.') + 1);
                    ImageIO.write(small, type, new File(smalls, "small_" + name.group(1)));
                }
            }
        }
        return "SUCCESS";
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
