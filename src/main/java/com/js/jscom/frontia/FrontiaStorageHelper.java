/*
 * Static entry points for querying data records and for uploading or downloading a file, each
 * taking a query or file plus listeners. Every body is empty, so each call returns at once and no
 * listener is ever invoked.
 */
package com.js.jscom.frontia;

/**
 * Placeholder for the Frontia SDK class.
 */
public class FrontiaStorageHelper {

  public static void findData(
          final FrontiaQuery query, final FrontiaStorageListener.DataInfoListener dataInfoListener) {
  }

  public static void downloadFile(FrontiaFile file,
          FrontiaStorageListener.FileProgressListener progressLisnener) {
  }

  /**
   * The three-argument overloads add a transfer listener for the final result, while the
   * two-argument ones take only a progress listener.
   */
  public static void downloadFile(FrontiaFile file,
          FrontiaStorageListener.FileProgressListener progressLisnener,
          FrontiaStorageListener.FileTransferListener fileTransferListener) {
  }

  public static void uploadFile(FrontiaFile file,
          FrontiaStorageListener.FileProgressListener progressLisnener) {
  }

  public static void uploadFile(FrontiaFile file,
          FrontiaStorageListener.FileProgressListener progressLisnener,
          FrontiaStorageListener.FileTransferListener fileTransferListener) {
  }
}
