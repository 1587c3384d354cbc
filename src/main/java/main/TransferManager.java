/*
 * Sends user register, update and login requests to the server as JSON POSTs and turns each
 * plain-text reply into one CallBackMethods call. Each do method serializes the user with
 * userParse and posts it through doPost to the base URL plus an action name. It then chooses the
 * callback from the first semicolon-separated token of the reply. ImgManager and ShareManager also
 * read the static host to build their own addresses.
 */
package main;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//所有为传输接口方法都在此进行
public class TransferManager {
    /**
     * Server address, taken from the matchpro.host system property when this class loads.
     */
    static final String host = System.getProperty("matchpro.host", "203.0.113.10");
    private String url = "http://" + host + "/matchpro-0.4.0-TEST";
    /**
     * One client reused for every request from this instance.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Blocks until the server replies, then calls exactly one callback on the calling thread. A
     * reply such as ERROR;reason selects onError through its first token. An unknown first token,
     * or the null reply from a network failure, selects onBadLink.
     */
    public void doRegister(UserInfo usr, CallBackMethods method){

        String s = doPost(userParse(usr),"register");
        if(s!= null) {
            String[] strs = s.split(";");
            switch (strs[0]) {
                case "SUCCESS"://注册成功
                    method.onSuccess();
                    break;
                case "ERROR"://注册失败
                    method.onError();
                    break;
                case "FAILED"://注册失败，db内部异常
                    method.onFailed();
                    break;
                default://无法识别的返回
                    method.onBadLink();
            }
        }else{
            method.onBadLink();
        }
    }

    /**
     * Same dispatch as doRegister, sent to the update action.
     */
    public void doUpdate(UserInfo usr, CallBackMethods method) {

        String s = doPost(userParse(usr),"update");
        if(s != null) {
            String[] strs = s.split(";");
            switch (strs[0]) {
                case "SUCCESS"://修改成功
                    method.onSuccess();
                    break;
                case "ERROR"://修改失败
                    method.onError();
                    break;
                case "FAILED"://修改失败，db内部异常
                    method.onFailed();
                    break;
                default://无法识别的返回
                    method.onBadLink();
            }
        }else{
            method.onBadLink();
        }
    }

    /**
     * Same dispatch as doRegister, sent to the login action.
     */
    public void doLogin(UserInfo usr, CallBackMethods method) {
        String s = doPost(userParse(usr),"login");
        if(s != null) {
            String[] strs = s.split(";");
            switch (strs[0]) {
                case "SUCCESS"://登录成功
                    method.onSuccess();
                    break;
                case "ERROR"://登录失败
                    method.onError();
                    break;
                case "FAILED"://登录失败，db内部异常
                    method.onFailed();
                    break;
                default://无法识别的返回
                    method.onBadLink();
            }
        }else{
            method.onBadLink();
        }
    }

    /**
     * 发送post请求并等待返回
     * @param json 发送的数据
     * @return 返回的数据
     */
    private String doPost(String json,String method){
        // The method argument becomes the last path segment, so login posts to the base URL plus
        // /login. A failed call or an unreadable body returns null. Otherwise the body is trimmed,
        // so a trailing newline does not break the exact token match in the callers.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON,json);
        Response response = null;
        String callBackString = null;
        Request request = new Request.Builder()
                .url(this.getUrl()+"/"+method)
                .post(body)
                .build();
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("TransferManager: Post:  http call exception ");
        }
        try {
            if(response != null){
                callBackString = response.body().string();
            }
        } catch (IOException e) {
            System.out.println("response not found!");
            e.printStackTrace();
        }
        if(callBackString != null) {
            System.out.println(callBackString);
            return callBackString.trim();
        }
        return null;
    }

    /**
     * The JSON keys, such as gen, intro and fakename, differ from the getter names. Renaming a key
     * changes what is sent to the server.
     */
    public String userParse(UserInfo usr){
        JSONObject jobj = new JSONObject();
        jobj.put("username", usr.getUserName());
        jobj.put("password", usr.getPassWord());
        jobj.put("gen", usr.getgen());
        jobj.put("email", usr.getEmail());
        jobj.put("intro", usr.getIntroduction());
        jobj.put("fakename", usr.getFakeName());
        jobj.put("phone", usr.getPhone());
        jobj.put("birth", usr.getBirth());
        return jobj.toJSONString();
    }


    public String getUrl() {
        return url;
    }

    /**
     * Changes the base only for this instance's later calls. ImgManager and ShareManager keep
     * building their addresses from host.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
