/*
 * One-method hook, so a lambda fits; doUpload also takes null instead.
 */
package main;

import java.io.File;

public interface ImgAdapter {
    /**
     * 上传前处理图片，返回代替原文件上传的文件
     */
    public File DoAdapte(File file);
}
