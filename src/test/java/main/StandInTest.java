package main;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

import server.MatchproServer;

/** Starts the stand-in matchpro server for a test class and empties its tables around each test. */
public abstract class StandInTest {
    static File serverFolder;
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        serverFolder = Files.createTempDirectory("matchpro-server").toFile();
        server = MatchproServer.start(serverFolder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    @After
    public void emptyTables() throws Exception {
        try (Connection conn = MatchproServer.connect(); Statement st = conn.createStatement()) {
            for (String table : new String[]{"users", "posts", "remarks", "uploads"}) {
                // truncate also resets auto-increment counters, so ids start over in each test.
                st.execute("truncate table " + table);
            }
        }
    }

    /** The first row of a query, its columns joined by '|'; null when there is none. */
    static String query(String sql) throws Exception {
        try (Connection conn = MatchproServer.connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            if (!rs.next()) {
                return null;
            }
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                // A NULL in a later column shows as the text "null".
                row.append('|').append(rs.getString(i));
            }
            return row.toString();
        }
    }

    /** Runs the job while the server answers an action, and those whose names start with it, with status 500. */
    static void whileFailing(String action, ThrowingRunnable job) throws Throwable {
        // The longer context wins over the general one. Because matching is by prefix, "image"
        // also catches "imagesql".
        HttpContext failing = server.createContext("/matchpro-0.4.0-TEST/" + action, exchange -> {
            // -1 sends no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        try {
            job.run();
        } finally {
            // Removed even when the job throws, so later tests get normal answers.
            server.removeContext(failing);
        }
    }

    static File drawPng(File folder, String name, Color color) throws Exception {
        // 40 wide, so the smaller server copy can be checked to be narrower.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 30);
        File file = new File(folder, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Where the server keeps an uploaded image of today, or its smaller copy. */
    static File onServer(String name, boolean small) {
        // Today's date, matching the folder the server files the day's uploads under.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return new File(serverFolder, (small ? "small-image-path/" : "image-path/") + day + "/" + name);
    }
}
