/*
 * Uploads small PNGs drawn at 40×30 and checks the server's copies and the upload record it
 * stores. assertOnServer compares the full copy byte for byte and requires the small copy to be
 * narrower than the original. The last test makes only the record call fail.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImgManagerTest extends StandInTest {
    private static void assertOnServer(File image) throws Exception {
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(onServer(image.getName(), false).toPath()));
        assertTrue(ImageIO.read(onServer("small_" + image.getName(), true)).getWidth() < 40);
    }

    @Test
    public void uploadsAListThroughTheAdapterWithItsRecord() throws Exception {
        File folder = Files.createTempDirectory("upload").toFile();
        File red = drawPng(folder, "red.png", Color.RED);
        File blue = drawPng(folder, "blue.png", Color.BLUE);
        List<File> adapted = new ArrayList<>();
        List<String> names = Arrays.asList(red.getPath(), blue.getPath());

        // The adapter logs each file and returns it unchanged, so the originals are what get
        // uploaded.
        assertTrue(ImgManager.doUpload(names, "alice", file -> { adapted.add(file); return file; }));

        assertEquals(Arrays.asList(red, blue), adapted);
        assertOnServer(red);
        assertOnServer(blue);
        // The record keeps the full paths as given, joined by ';', not just the file names.
        assertEquals("alice|" + String.join(";", names), query("select username, filenames from uploads"));
    }

    @Test
    public void uploadsOneFileWithoutAdapter() throws Exception {
        File green = drawPng(Files.createTempDirectory("upload").toFile(), "green.png", Color.GREEN);

        assertTrue(ImgManager.doUpload(green.getPath(), "bob", null));

        assertOnServer(green);
        assertEquals("bob|" + green.getPath(), query("select username, filenames from uploads"));
    }

    @Test
    public void aRefusedRecordIsAFailure() throws Throwable {
        File green = drawPng(Files.createTempDirectory("upload").toFile(), "green.png", Color.GREEN);

        // Only the imagesql action answers 500, so the images still go up but doUpload is expected
        // to report false.
        whileFailing("imagesql", () -> assertFalse(ImgManager.doUpload(Arrays.asList(green.getPath()), "bob", null)));
    }
}
