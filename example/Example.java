/*
 * Runs the library's account, upload and sharing calls in order against a local server, printing
 * each callback or boolean result. The account steps reuse one UserInfo, switching its password to
 * force a refused login; the uploaded image paths then become the post's images. Browsing pulls
 * batches until end_flag is set, waiting on transfer_over for each batch's previews. The first
 * post fetched then gets a remark, and full-size images are pulled into the same folder.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import main.CallBackMethods;
import main.ImgManager;
import main.PostInfo;
import main.ShareManager;
import main.TransferManager;
import main.UserInfo;
import server.MatchproServer;

/**
 * What an app does with the library: its jobs one after another, printing what each gives back.
 * Arguments: a username, a password, then image files (PNG or JPEG).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // the stand-in matchpro web server from stubs/, the example's only stand-in
        HttpServer server = MatchproServer.start(new File(System.getProperty("java.io.tmpdir"), "matchpro-server"));
        try {
            // This pattern matches what the server's Timestamp.valueOf parses for the post time,
            // and the same string dates the remark.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Everything after the username and password is an image path; with fewer than two
            // arguments subList throws.
            List<String> images = Arrays.asList(args).subList(2, args.length);
            TransferManager transfer = new TransferManager();
            UserInfo usr = new UserInfo();
            usr.setUserName(args[0]);
            usr.setPassWord(args[1]);
            transfer.doRegister(usr, printer("register"));
            // AccountTest expects onError for a name that is already taken.
            transfer.doRegister(usr, printer("register again"));
            usr.setPassWord(args[1] + "-wrong");
            transfer.doLogin(usr, printer("log in with a wrong password"));
            usr.setPassWord(args[1]);
            transfer.doLogin(usr, printer("log in"));
            usr.setIntroduction("Hello, matchpro");
            transfer.doUpdate(usr, printer("update the introduction"));

            // A null adapter uploads the files as they are.
            System.out.println("upload the images: " + ImgManager.doUpload(images, args[0], null));

            PostInfo post = new PostInfo();
            post.setTitle("Hello");
            post.setContent("My first post");
            post.setUsername(args[0]);
            post.setImg_num(images.size());
            post.setImgs(new ArrayList<>(images));
            post.setTime(now);
            ShareManager share = new ShareManager();
            System.out.println("send the post: " + share.sendPost(post));

            File folder = new File("target/example-posts");
            folder.mkdirs();
            ArrayList<PostInfo> posts = new ArrayList<>();
            while (!share.end_flag) {
                ArrayList<PostInfo> batch = share.nextPostBatch(folder);
                // The batch's previews may still be arriving when nextPostBatch returns, so
                // transfer_over is polled every 50 ms, with no time limit here.
                while (!share.transfer_over) {
                    Thread.sleep(50);
                }
                for (PostInfo each : batch) {
                    System.out.println("post " + each.getPost_id() + ": " + each.toJsonString());
                }
                posts.addAll(batch);
            }
            System.out.println("previews in " + folder + ": " + Arrays.toString(folder.list()));

            // get(0) needs at least one fetched post, such as the one sent above.
            System.out.println("remark on post " + posts.get(0).getPost_id() + ": "
                    + share.sendRemark(posts.get(0).creatRemark("Nice!", args[0], now)));
            share.getImage4Posts(folder, posts, false);
            System.out.println("all images in " + folder + ": " + Arrays.toString(folder.list()));
        } finally {
            // Stopping with no delay in finally frees port 80 even when a step throws.
            server.stop(0);
        }
    }

    private static CallBackMethods printer(String step) {
        return new CallBackMethods() {
            public void onSuccess() { System.out.println(step + ": onSuccess"); }
            public void onError() { System.out.println(step + ": onError"); }
            public void onFailed() { System.out.println(step + ": onFailed"); }
            public void onBadLink() { System.out.println(step + ": onBadLink"); }
        };
    }
}
