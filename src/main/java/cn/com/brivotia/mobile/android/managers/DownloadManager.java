package cn.com.brivotia.mobile.android.managers;

import android.support.annotation.Keep;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;

/**
 * 描述：文件下载管理类
 */
@Keep
public class DownloadManager {

    /**
     * 文件下载
     *
     * @param fileUrl             要下载文件的链接
     * @param dirPath             文件下载目录的绝对路径
     * @param file                文件对象
     * @param downloadFileNetwork 下载回调
     */
    public void download(String fileUrl, String dirPath, File file, final NetworkInterface.NetworkDownloadCallback downloadFileNetwork) {
        // The outcome is reported only through downloadFileNetwork.
        IMSSdk.networkInterface.download(fileUrl, dirPath, file, downloadFileNetwork);
    }

    /**
     * 文件下载
     *
     * @param fileUrl 要下载文件的链接
     * @param dirPath 文件下载目录的绝对路径
     * @return Result
     */
    public Result download(String fileUrl, String dirPath) {
        // On success the description is dirPath. A false return gives IE1016, and any exception
        // gives IE1015.
        try {
            if (IMSSdk.networkInterface.download(fileUrl, dirPath)) {
                return new Result("000000", dirPath);
            }
            return new Result("IE1016");
        } catch (Exception e) {
            e.printStackTrace();
            return new Result("IE1015", e);
        }
    }
}
