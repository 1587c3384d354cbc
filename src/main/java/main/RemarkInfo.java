/*
 * Carries one remark on a post, filled through setters and read back only as JSON. The
 * "action":"remark" key is how the share endpoint tells a remark from a post, since both go to the
 * same action.
 */
package main;

import com.alibaba.fastjson.JSONObject;

public class RemarkInfo {
    private int post_id;

    private String content;

    private String username;

    private String time;

    public String toJsonString(){
        JSONObject jobj = new JSONObject();
        jobj.put("action","remark");
        jobj.put("post_id",this.post_id);
        jobj.put("content",this.content);
        jobj.put("username",this.username);
        jobj.put("time",this.time);
        return jobj.toJSONString();
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
