/*
 * Round-trips one post through its JSON form and the JSONObject constructor, with no server
 * involved. It checks that every field survives and that image paths come back as bare file names.
 */
package main;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PostInfoTest {
    @Test
    public void jsonKeepsThePostAndCutsImagePathsToNames() {
        PostInfo post = new PostInfo();
        post.setTitle("title");
        post.setContent("content");
        post.setImg_num(2);
        post.setUsername("alice");
        // One absolute and one relative path; both must lose their folders.
        post.setImgs(new ArrayList<>(Arrays.asList("/tmp/a/one.png", "pics/two.jpg")));
        post.setTime("2026-12-11 10:20:30");
        post.setLike_num(3);

        PostInfo back = new PostInfo(JSON.parseObject(post.toJsonString()));

        assertEquals("title", back.getTitle());
        assertEquals("content", back.getContent());
        assertEquals(2, back.getImg_num());
        assertEquals("alice", back.getUsername());
        assertEquals(Arrays.asList("one.png", "two.jpg"), back.getImgs());
        assertEquals("2026-12-11 10:20:30", back.getTime());
        assertEquals(3, back.getLike_num());
    }
}
