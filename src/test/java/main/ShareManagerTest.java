/*
 * Sends posts and remarks to the server, then browses them back in batches through one
 * ShareManager per test. browse waits for each batch's previews by polling transfer_over.
 * connections counts database sessions to check that browsing leaves none open. The last test
 * turns the share and image actions into 500 answers to check that sendPost and sendRemark report
 * false.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ShareManagerTest extends StandInTest {
    private final ShareManager share = new ShareManager();
    /**
     * This is the pattern the server hands to Timestamp.valueOf, so stored times compare equal as
     * text.
     */
    private final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    private PostInfo post(String title, File... images) {
        PostInfo post = new PostInfo();
        post.setTitle(title);
        post.setContent("content of " + title);
        post.setUsername("alice");
        post.setImg_num(images.length);
        ArrayList<String> paths = new ArrayList<>();
        for (File image : images) {
            paths.add(image.getPath());
        }
        post.setImgs(paths);
        post.setTime(now);
        post.setLike_num(2);
        return post;
    }

    private File[] drawTwo() throws Exception {
        File folder = Files.createTempDirectory("post").toFile();
        return new File[]{drawPng(folder, "red.png", Color.RED), drawPng(folder, "blue.png", Color.BLUE)};
    }

    private static int connections() throws Exception {
        return Integer.parseInt(query("select count(*) from information_schema.processlist"));
    }

    /** The next batch, once its previews are fetched. */
    private ArrayList<PostInfo> browse(File folder) throws Exception {
        ArrayList<PostInfo> posts = share.nextPostBatch(folder);
        // At most 100 waits of 50 ms, about 5 s, before the assertion gives up.
        for (int i = 0; i < 100 && !share.transfer_over; i++) {
            Thread.sleep(50);
        }
        assertTrue(share.transfer_over);
        return posts;
    }

    @Test
    public void sendPostStoresThePostAndItsImages() throws Exception {
        File[] images = drawTwo();
        assertTrue(share.sendPost(post("first", images)));

        // Image paths are stored as names joined by ';' in post order, and the time reads back
        // with a .0 fraction.
        assertEquals("first|alice|2|red.png;blue.png|" + now + ".0",
                query("select title, username, img_num, img_urls, time from posts"));
        assertArrayEquals(Files.readAllBytes(images[1].toPath()), Files.readAllBytes(onServer("blue.png", false).toPath()));
    }

    @Test
    public void browsesTenAtATimeWithPreviews() throws Exception {
        int open = connections();
        share.sendPost(post("first", drawTwo()));
        // Ten more posts make eleven: a full batch of ten, then a batch of one.
        for (int i = 2; i <= 11; i++) {
            share.sendPost(post("post " + i));
        }
        File folder = Files.createTempDirectory("browse").toFile();

        ArrayList<PostInfo> batch = browse(folder);
        assertEquals(10, batch.size());
        assertFalse(share.end_flag);
        PostInfo first = batch.get(0);
        // The post sent first comes first in the batch, with its like count kept.
        assertEquals(Arrays.asList("first", "content of first", "alice", now, 2, 2, Arrays.asList("red.png", "blue.png")),
                Arrays.asList(first.getTitle(), first.getContent(), first.getUsername(), first.getTime(),
                        first.getImg_num(), first.getLike_num(), first.getImgs()));
        assertTrue(new File(folder, "small_red.png").length() > 0);
        assertTrue(new File(folder, "small_blue.png").length() > 0);

        assertEquals("post 11", browse(folder).get(0).getTitle());
        assertTrue(share.end_flag);
        // Once end_flag is set, another call gives null rather than an empty batch.
        assertNull(share.nextPostBatch(folder));

        // rewind starts browsing over, so the first ten come back.
        share.rewind();
        assertEquals(10, browse(folder).size());
        // Connections may close shortly after browsing, so the count is polled for up to 20 × 50
        // ms before it must be back at the baseline.
        for (int i = 0; i < 20 && connections() > open; i++) {
            Thread.sleep(50);
        }
        assertTrue(connections() <= open);
    }

    @Test
    public void remarkIsStoredWithThePostsId() throws Exception {
        share.sendPost(post("first"));
        PostInfo stored = browse(Files.createTempDirectory("browse").toFile()).get(0);

        assertTrue(share.sendRemark(stored.creatRemark("nice", "bob", now)));

        assertEquals(stored.getPost_id() + "|nice|bob", query("select post_id, content, username from remarks"));
    }

    @Test
    public void fetchesFullSizeImages() throws Exception {
        File[] images = drawTwo();
        share.sendPost(post("first", images));
        File folder = Files.createTempDirectory("browse").toFile();
        // This post names an image that does not exist, in the same folder the full images go to.
        share.sendPost(post("second", new File(folder, "gone.png")));
        ArrayList<PostInfo> posts = browse(folder);

        share.getImage4Posts(folder, posts, false);

        for (File image : images) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(folder, image.getName()).toPath()));
        }
        // No file appears for the missing image.
        assertFalse(new File(folder, "gone.png").exists());
    }

    @Test
    public void anErrorStatusIsAFailure() throws Throwable {
        File[] images = drawTwo();
        // Posts and remarks both go to the share action, so both must come back false.
        whileFailing("share", () -> {
            assertFalse(share.sendPost(post("first")));
            assertFalse(share.sendRemark(post("first").creatRemark("nice", "bob", now)));
        });
        // The prefix "image" also catches imagesql, so every step of the image upload fails.
        whileFailing("image", () -> assertFalse(share.sendPost(post("first", images))));
    }
}
