/*
 * Pages through shared posts ten at a time, reading them directly from the MySQL database, and
 * sends new posts and remarks to the HTTP share endpoint. nextPostBatch reads one page, advances
 * queryIndex and hands the page to a background thread that downloads preview images into a local
 * directory. Callers therefore get the posts before their images exist, and transfer_over stays
 * false until the thread finishes. rewind restarts paging from the first row.
 */
package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ShareManager {

    static final String url = "jdbc:mysql://" + TransferManager.host + ":3306/matchpro";
    private String hostURL = "http://" + TransferManager.host + "/matchpro-0.4.0-TEST";

    /**
     * Row offset of the next page. It grows by ten for each batch fetched and is reset only by
     * rewind.
     */
    int queryIndex;

    public  boolean end_flag = false; // true 表示已无更多帖子
    /**
     * Set to false when a batch starts and to true by the download thread when it finishes.
     */
    public boolean transfer_over = true; //true 为传输完成

    public ShareManager(){
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        this.queryIndex = 0;
    }

    public void rewind(){
        this.queryIndex = 0;
        this.end_flag = false;
    }



    /**
     * Returns null once end_flag is set, otherwise the next page, which can be empty. With 23
     * posts, successive calls return 10, 10 and 3 posts and then null. With exactly 20 posts, the
     * third call returns an empty list and sets end_flag. A failed query leaves rs null, which
     * gives an empty page and ends paging.
     */
    public ArrayList<PostInfo> nextPostBatch(File directory){  // 取十个
        ArrayList<PostInfo> postList = new ArrayList<>();
        Connection conn = null;
        ResultSet rs = null;
        int count = 0;

        if(!this.end_flag) {
            try {
                conn = DriverManager.getConnection(url, System.getProperty("matchpro.db.user", "root"),
                        System.getProperty("matchpro.db.password", "<DB_PASSWORD>"));
                String sql = "select * from posts limit ?,10";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setInt(1, queryIndex);
                rs = ps.executeQuery();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            this.transfer_over =false;
            try {
                // Rows must be read before the connection is closed in finally, because closing it
                // invalidates the result set.
                while (rs != null && rs.next()) {
                    PostInfo post = new PostInfo(rs);
                    postList.add(post);
                    count++;
                }
                this.queryIndex += 10;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (conn != null) conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // A short page means the table is used up. A full page leaves end_flag false even if
            // no rows follow it.
            if (count < 10) {
                this.end_flag = true;
            }
            this.transfer_over =false;
            // Downloads the small previews on another thread so this method returns at once. The
            // thread reads the same list that is returned.
            Thread download = new Thread(() -> getImage4Posts(directory,postList,true));
            download.start();
            return postList;
        }
        else return null;
    }



    /**
     * Uploads the image files first and then posts the JSON, which is sent even if the upload
     * failed; true needs both to succeed. The entries must be local file paths here, because
     * ImageTrans opens them as files.
     */
    public boolean sendPost(PostInfo post){
        boolean flag = false;
        OkHttpClient client = new OkHttpClient();
        //Get 图片名字（附带路径）
        ArrayList<String> list = post.getImgs();
        boolean imgs_sent = true;
        if(list.size() > 0) {
            imgs_sent = ImgManager.ImageTrans(list, null, client);
        }


        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,post.toJsonString());
        System.out.println(post.toJsonString());
        Request request = new Request.Builder()
                .url(this.hostURL + "/share")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            flag = response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ShareManager: Post:  http call exception ");
        }
        return  flag && imgs_sent;
    }

    /**
     * Posts to the same share endpoint as sendPost and blocks until the server answers. A network
     * error returns false.
     */
    public boolean sendRemark(RemarkInfo remark){
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,remark.toJsonString());
        boolean flag = false;
        Request request = new Request.Builder()
                .url(this.hostURL + "/share")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            flag = response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ShareManager: Post:  http call exception ");
        }
        return  flag;
    }

    /**
     * For each post with images, turns the post's time into a yyyyMMdd folder name for the URL.
     * With isSmallPic, each image is fetched from the small-image path and saved as small_ plus
     * its name. Otherwise it is fetched from the full-size path and saved under its own name.
     * Files already on disk are skipped, and a download that throws deletes its partly written
     * file so a later call retries it.
     */
    public void getImage4Posts(File file,ArrayList<PostInfo> posts, boolean isSmallPic){//获取预览图
        String date;
        ArrayList<String> imgs;
        for(PostInfo post : posts) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            // Timestamp.valueOf throws on any form other than the one PostInfo produces, and that
            // exception is not caught here.
            date = format.format(Timestamp.valueOf(post.getTime()));
            String baseURL;
            if(isSmallPic){
                baseURL =  "http://" + TransferManager.host + "/small-image-path/";
            }else{
                baseURL = "http://" + TransferManager.host + "/image-path/";
            }
            if (post.getImg_num() > 0) {
                imgs = post.getImgs();
                for (String imgName : imgs) {
                    File f;
                    if(isSmallPic) {
                        f = new File(file, "small_"+imgName);
                    }else{
                        f = new File(file, imgName);
                    }
                    if(!f.exists()) {
                        try {
                            f.createNewFile();
                            URL url;
                            if(isSmallPic){
                                url =  new URL(baseURL+date+"/small_"+imgName);
                            }else {
                                url = new URL(baseURL + date + "/" + imgName);
                            }
                            InputStream in = url.openStream();
                            OutputStream out = new FileOutputStream(f);
                            copyFromStream(in, out);
                            in.close();
                            out.close();
                            System.out.println(imgName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            f.delete();
                        }
                    }
                }
            }
        }
        synchronized (Boolean.valueOf(this.transfer_over)){
            // Reached after every image of every post is processed, including failed downloads.
            this.transfer_over = true;
        }

    }


    /**
     * Copies in 1024-byte chunks until read returns -1. A read or write error is printed and ends
     * the copy early. Neither stream is closed here, so the caller closes both.
     */
    private void copyFromStream(final InputStream is, final OutputStream os){

        byte[] buffer = new byte[1024]; // Adjust if you want
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }




}
