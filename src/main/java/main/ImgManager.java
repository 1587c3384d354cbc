/*
 * Uploads local image files to the server over HTTP with OkHttp. doUpload first posts a JSON
 * record to the imagesql endpoint, holding the user name, the semicolon-joined file names and
 * today's yyyyMMdd date. It then sends the files themselves to the image endpoint as one multipart
 * POST through ImageTrans. The getRequest and getRequestBody pairs build that multipart request
 * and can pass each file through an ImgAdapter first. getMimeType picks each part's content type
 * from the file extension. Every call blocks and reports success as a boolean.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImgManager {
    /**
     * Endpoint that receives the multipart image data. It is built from TransferManager.host once,
     * when this class loads.
     */
    public static final String url = "http://" + TransferManager.host + "/matchpro-0.4.0-TEST/image";

    /**
     * Each file becomes its own part under the same form field name, image, in list order. When an
     * adapter is given, it can replace the file before the part's name and type are read from it.
     */
    private static RequestBody getRequestBody(List<String> fileNames, ImgAdapter adapter) {//根据文件名生成request body
        MultipartBody.Builder builder = new MultipartBody.Builder();
        for (int i=0;i<fileNames.size();i++) {
            File file = new File(fileNames.get(i));
            if (adapter != null && null != file) {
                file = adapter.DoAdapte(file);
            }
            String fileType = getMimeType(file.getName());

            builder.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse(fileType), file));

        }
        return builder.build();
    }
    private static RequestBody getRequestBody(String fileName, ImgAdapter adapter) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        File file = new File(fileName);

        if (adapter != null && null != file) {
            file = adapter.DoAdapte(file);
        }
        String fileType = getMimeType(file.getName());

        builder.addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse(fileType), file));

        return builder.build();
    }
    private static Request getRequest(List<String> fileNames, ImgAdapter adapter) {
        Request.Builder builder = new Request.Builder();
        RequestBody body = null;
        if (fileNames.size() > 0) {
            body = getRequestBody(fileNames, adapter);
        }
        builder.url(url).post(body);
        return builder.build();
    }
    private static Request getRequest(String fileName, ImgAdapter adapter) {
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(getRequestBody(fileName, adapter));
        return builder.build();
    }

    /**
     * Returns true only when both the record POST and the image upload succeed.
     */
    public static boolean doUpload(List<String> fileNames, String userName, ImgAdapter adapter) {//图片更新上传
        OkHttpClient client = new OkHttpClient();
        String URL = "http://" + TransferManager.host + "/matchpro-0.4.0-TEST/imagesql";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        JSONObject jobj = new JSONObject();
        jobj.put("username",userName);
        jobj.put("filenames",String.join(";",fileNames));
        jobj.put("date",format.format(new Date()));
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,jobj.toJSONString());
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .build();
        // Stays false if the record request throws, but the images are still sent below.
        boolean recorded = false;
        try (Response response = client.newCall(request).execute()) {
            recorded = response.isSuccessful();
        }catch (IOException e1) {
            e1.printStackTrace();
        }
        // The non-short-circuit & runs ImageTrans even when the record failed, so images can reach
        // the server without a matching record.
        return recorded & ImageTrans(fileNames, adapter, client);
    }




    public static boolean doUpload(String fileName, String userName, ImgAdapter adapter) {
        OkHttpClient client = new OkHttpClient();
        String URL = "http://" + TransferManager.host + "/matchpro-0.4.0-TEST/imagesql";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        JSONObject jobj = new JSONObject();
        jobj.put("username",userName);
        jobj.put("filenames",fileName);
        jobj.put("date",format.format(new Date()));
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,jobj.toJSONString());
        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .build();
        boolean recorded = false;
        try (Response response = client.newCall(request).execute()) {
            recorded = response.isSuccessful();
        }catch (IOException e1) {
            e1.printStackTrace();
        }
        return recorded & ImageTrans(fileName, adapter, client);
    }
    /**
     * Uses the caller's client. An IOException returns false instead of propagating, and
     * try-with-resources closes the response.
     */
    public static boolean ImageTrans(String fileName,ImgAdapter adapter,OkHttpClient client) {//单图片传输

        Request req = getRequest(fileName, adapter);
        Call call = client.newCall(req);
        try (Response response = call.execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works like the single-file version, but all files go in one request, so one boolean covers
     * the whole batch.
     */
    public static boolean ImageTrans(List<String> fileNames,ImgAdapter adapter,OkHttpClient client) {//图片集传输

        Request req = getRequest(fileNames, adapter);
        Call call = client.newCall(req);
        try (Response response = call.execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Uses the text after the last dot, or the whole name if there is no dot: photo.jpg gives
     * image/jpeg and icon.png gives image/png. Matching is case-sensitive, so PHOTO.JPG falls to
     * the default branch, which prints a message and returns just image/.
     */
    private static String getMimeType(String name){//根据文件名获得图片的Mime
        String append = name.substring(name.lastIndexOf(".") + 1);
        String result = "image/";
        switch(append) {
            case "jpeg":
                result += "jpeg";
                break;
            case "jpg":
                result += "jpeg";
                break;
            case "png":
                result += "png";
                break;
            default:
                System.out.println("error type");
                break;
        }
        return result;
    }
}
