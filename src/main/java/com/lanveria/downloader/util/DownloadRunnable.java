/*
 * Downloads one URL over HTTP GET into a local file and resumes from the file's current length by
 * sending a Range header. run passes the fields set by the constructor to download. download opens
 * the connection, writes the body at the resume offset through RandomAccessFile, and reports
 * throttled percentage progress followed by one final result to the listener. The cancel flag is
 * static, so setCancel affects every instance, and it stays set until setCancel(false) is called.
 * When a listener is given, every path through download ends in exactly one onDownloadResult call.
 */
package com.lanveria.downloader.util;

import android.text.TextUtils;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP下载
 */
public class DownloadRunnable implements Runnable {

	private String url = null;
	private String saveFilePath = null;
	/**
	 * Connect timeout in milliseconds; the read timeout is fixed at 10000 ms inside download.
	 */
	private int timeout = 10000;
	// 通知间隔
	private int timerPeriod = 200;
	private IDownloadResponse mResponseListener;
	/**
	 * Checked before each buffer read, so a cancel takes effect at the next loop iteration and not
	 * in the middle of a read.
	 */
	private static boolean isCanceled = false;

	public interface IDownloadResponse {
		/** 下载成功 */
		int RESULT_SUCCESS = 1;
		/** 下载取消 */
		int RESULT_CANCEL = 2;
		/** 下载失败 */
		int RESULT_FAILED = 3;

		/**
		 * 下载结果回调
		 * 
		 * @param url
		 *            下载的地址
		 * @param result
		 *            下载结果{@link #RESULT_SUCCESS}{@link #RESULT_CANCEL}{@link #RESULT_FAILED}
		 */
		void onDownloadResult(String url, int result);

		/**
		 * 下载进度
		 * 
		 * @param url
		 *            下载地址
		 * @param progress
		 *            百分比
		 */
		void onDownloadProgress(String url, int progress);
	}

	public DownloadRunnable(String url, String saveFilePath, int timeout, int timerPeriod, IDownloadResponse responseListener) {

		this.url = url;
		this.saveFilePath = saveFilePath;
		this.timeout = timeout;
		this.timerPeriod = timerPeriod;
		this.mResponseListener = responseListener;
	}

	/**
	 * Returns the length of an existing file as the resume offset. Otherwise it creates any
	 * missing parent directories and an empty file and returns 0. Any failure also returns 0, so
	 * the download then starts from byte 0.
	 */
	private long getDownloadedFileSize(String saveFilePath) {
		try {
			File saveFile = new File(saveFilePath);
			if (saveFile.exists()) {
				return saveFile.length();
			}
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			saveFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * For 200 the body length is the whole file; for 206 the total comes from the part after "/"
	 * in Content-Range. Example: "bytes 500000-999999/1000000" splits into two parts and yields
	 * 1000000. Any other code, a missing header or a total that cannot be parsed leaves 0.
	 */
	private int getServerFileLength(int code, HttpURLConnection conn) {
		int fileSize = 0;
		if (code == HttpURLConnection.HTTP_OK) {
			fileSize = conn.getContentLength();
		} else if (code == HttpURLConnection.HTTP_PARTIAL) {
			String range = conn.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(range)) {
				String[] ranges = range.split("/");
				if (ranges.length == 2) {
					try {
						fileSize = Integer.valueOf(ranges[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fileSize;
	}

	public void download(String urlstr, String saveFilePath, IDownloadResponse responseListener) {
		long loadedFileSize = 0;
		int serverFileSize = 0;
		URL url;
		RandomAccessFile outputStream = null;
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			/**
			 * create URL and open connection.
			 */
			Log.v("DownloadRunnable", "url:" + urlstr);
			url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("GET");

			/**
			 * Set the request properties and set range when resume from a
			 * breakpoint.
			 */
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// Asks for an uncompressed body so the bytes written to disk line up with
			// Content-Length and the Range offsets.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");

			loadedFileSize = getDownloadedFileSize(saveFilePath);
			if (loadedFileSize > 0) {
				// Example: a 500000-byte partial file sends "bytes=500000-", which asks for the
				// rest of the file from that offset.
				urlConnection.setRequestProperty("Range", "bytes=" + loadedFileSize + "-");
			}

			/**
			 * Connect to the server.
			 */
			urlConnection.connect();
			int code = urlConnection.getResponseCode();
			Log.v("DownloadRunnable", "code:" + code);

			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				serverFileSize = getServerFileLength(code, urlConnection);
				inputStream = urlConnection.getInputStream();
				outputStream = new RandomAccessFile(saveFilePath, "rw");
				// A 200 answer to a Range request is the whole file (the server ignores Range),
				// so the file is rewritten from byte 0 instead of after the partial file.
				if (code == HttpURLConnection.HTTP_OK) {
					loadedFileSize = 0;
					outputStream.setLength(0);
				}
				// Writing starts at the old file length, so the resumed bytes go after what is
				// already on disk.
				outputStream.seek(loadedFileSize);

				byte[] buffer = new byte[8192];
				int readLen = 0;
				long downloadedSize = loadedFileSize;
				int precent = 0;
				long startTime = System.currentTimeMillis();
				long currentTime = 0;
				while (!isCanceled && (readLen = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, readLen);

					downloadedSize += readLen;
					// The percentage includes the bytes already on disk, and integer division
					// keeps it below 100 until the last byte arrives. Example: 508192 of 1000000
					// gives 50, and 999999 of 1000000 gives 99. Without a known size it stays 0.
					precent = serverFileSize > 0 ? (int) ((downloadedSize * 100) / serverFileSize) : 0;
					Log.v("DownloadRunnable", "precent:" + precent);
					currentTime = System.currentTimeMillis();
					// Progress is reported at most once per timerPeriod milliseconds, except that
					// 100 is always reported; startTime resets only when a report is sent.
					if (responseListener != null && (precent == 100 || (currentTime - startTime) > timerPeriod)) {
						responseListener.onDownloadProgress(urlstr, precent);
						startTime = currentTime;
					}
				}
				// Without a known size the end of the stream is the end of the file.
				if (serverFileSize <= 0 && !isCanceled) {
					precent = 100;
				}
				if (responseListener != null) {
					// Cancel takes priority. Otherwise success requires the final percentage to
					// reach 100, so a stream that ends early is reported as failed.
					responseListener.onDownloadResult(urlstr, isCanceled ? IDownloadResponse.RESULT_CANCEL : (precent == 100 ? IDownloadResponse.RESULT_SUCCESS : IDownloadResponse.RESULT_FAILED));
					// Returning here skips the failure report below, and the finally block still
					// closes the file, the stream and the connection.
					return;
				}
			} else if (code == 416) {
				// the requested range starts at the end of the file: already fully downloaded
				if (responseListener != null) {
					responseListener.onDownloadProgress(urlstr, 100);
					responseListener.onDownloadResult(urlstr, IDownloadResponse.RESULT_SUCCESS);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Reached for any status other than 200, 206 and 416, and after any exception.
		if (responseListener != null) {
			responseListener.onDownloadResult(urlstr, IDownloadResponse.RESULT_FAILED);
		}
	}

	@Override
	public void run() {
		// Uses the values given to the constructor; download can also be called directly with
		// other arguments, and then it runs on the caller's thread.
		download(url, saveFilePath, mResponseListener);
	}
	/**
	 * Because the flag is static, this cancels or re-enables all downloads at once. It must be set
	 * back to false before a later download starts, or that download ends as canceled at its first
	 * loop check.
	 */
	public static void setCancel(boolean cancel) {
		isCanceled = cancel;
	}
}
