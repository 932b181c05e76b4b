/*
 * Callback classes with empty default methods, so a caller overrides only what it needs: query
 * results or an error code, a finished transfer's source path and new URL or its error, and
 * progress as finished out of total.
 */
package com.js.jscom.frontia;

import java.util.List;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaStorageListener {

  /**
   * 数据记录查询监听器，当查询指令完成后通过它返回查询结果。
   */
  public static class DataInfoListener {

    public void onFailure(int erroCode, String errMsg) {
    }

    public void onSuccess(List<FrontiaData> resultList) {
    }
  }

  /**
   * 文件传输监听器，当文件传输指令完成后通过它返回传输状态、服务器端的地址以及错误码信息。
   */
  public static class FileTransferListener {

    public void onFailure(String srcPath, int errCode, String errMsg) {
    }

    public void onSuccess(String srcPath, String newFileUrl) {
    }
  }

  /**
   * 文件传输进度监听器，当调用文件传输指令后，可通过它获取文件传输的进度。
   */
  public static class FileProgressListener {

    public void onProgress(String currentFile, long finished, long total) {
    }
  }
}
