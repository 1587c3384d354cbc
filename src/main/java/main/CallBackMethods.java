/*
 * Callbacks that report the result of a register, update or login request to the server.
 */
package main;

public interface CallBackMethods {
    /**
     * 当信息系统判定注册信息通过时执行
     */
    public void onSuccess();

    /**
     * 当信息系统判定注册信息错误时执行
     */
    public void onError();


    /**
     * 当信息系统判定注册信息数据库内部有错时执行
     */
    public void onFailed();

    /**
     * 与服务器无法连接时执行
     */
    public void onBadLink();
}
