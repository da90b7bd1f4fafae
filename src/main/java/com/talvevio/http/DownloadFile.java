/*
 * Downloads a URL with HttpURLConnection, either in an AsyncTask or synchronously on the caller's
 * thread depending on isInThread. With a non-empty fileName the bytes go to
 * FileUtils.getFullPath(dir/fileName), replacing any existing file; with an empty fileName the
 * body is kept in memory and returned as a string. The async path drives an optional
 * ProgressDialog and calls the protected onProcess, onSuccess and onFailure hooks, which callers
 * override; the synchronous path calls none of them. Constructors that take a url prefix relative
 * ones with Config.BASE_HOST.
 */
package com.talvevio.http;

import com.talvevio.base.Config;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talvevio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile {
	private String url = "";
	private String dir = "/Download/";
	private String fileName = "";
	private ProgressDialog downloadDialog;
	private Context context;
	/**
	 * With 0 the dialog stays a plain spinner that gets no progress; with 1 or -1 it becomes a
	 * non-cancelable horizontal bar that onProgressUpdate fills.
	 */
	private int dialogType = 0;// 0:不更新进度 1,-1:进度条

	private boolean isInThread = false;// 是否在当前线程下载，true:在当前线程直接下载，false:启动异步任务下载

	public DownloadFile(Context context) {
		this.context = context;
	}

	public DownloadFile(Context context, String url) {
		this.context = context;
		this.url = getUrl(url);

	}

	public DownloadFile(Context context, String url, String fileName) {
		this.context = context;
		this.url = getUrl(url);
		this.fileName = fileName;
	}

	public DownloadFile(Context context, String url, String dir, String fileName) {
		this.context = context;
		this.url = getUrl(url);
		this.dir = dir;
		this.fileName = fileName;
	}

	private String getUrl(String url) {
		String resultUrl = url.trim();
		return resultUrl.indexOf("http://") != 0 && resultUrl.indexOf("https://") != 0 ? Config.BASE_HOST + resultUrl
				: resultUrl;
	}

	/**
	 * Call before start() for the title and type to apply; start(true) without a dialog creates a
	 * type -1 one with default texts.
	 */
	public DownloadFile initDialog(String title, String msg, int dialogType) {
		downloadDialog = new ProgressDialog(this.context);
		downloadDialog.setMessage(msg);
		this.dialogType = dialogType;
		if (dialogType == -1 || dialogType == 1) {
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setProgress(0);
		}
		if (dialogType == -1 || dialogType == 1) {
			downloadDialog.setTitle(title);
			downloadDialog.setCancelable(false);
		}
		return this;
	}

	protected void onSuccess(String downloadData, String filePath) {
	}

	protected void onProcess(String currentLength, String totalLength) {
	}

	protected void onFailure(String filePath) {
	}

	/**
	 * A dialog that is already showing is dismissed first and shown again only when showDialog is
	 * true; with false, an existing dialog stays hidden but still gets progress and is dismissed
	 * at the end.
	 */
	public void start(boolean showDialog) {
		if (isInThread == false) {
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}

			if (showDialog) {
				if (downloadDialog == null) {
					this.initDialog("下载文件", "正在下载文件,请稍等...", -1);
				}
				downloadDialog.show();
			}

			DownloadRequest downloadRequest = new DownloadRequest();
			downloadRequest.execute("");
		} else {
			// Blocks the calling thread until the transfer ends and always writes to dir/fileName;
			// I/O errors are only printed and no hook reports the outcome.
			threadDownladAction();
		}

	}

	public void start() {
		this.start(true);
	}

	class DownloadRequest extends AsyncTask<String, String, String> {
		/**
		 * Limits only the in-memory string: a read chunk is kept only if the running total after
		 * it stays below 2,097,152 bytes, so the bytes beyond that point are dropped without
		 * notice.
		 */
		private int maxLength = 1024 * 1024 * 2;// 如果是读取流的话，只能取2M大小以内的字符串

		@Override
		protected String doInBackground(String... params) {
			URL url;
			HttpURLConnection urlConnection = null;
			try {
				url = new URL(DownloadFile.this.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(10000);

				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);// 不可输出
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
				urlConnection.connect();
				int totalLength = 0;

				// An unknown length of -1 is reported as a total of 0, which becomes the dialog's
				// max.
				if (urlConnection.getContentLength() != -1) {
					totalLength = urlConnection.getContentLength();
				}

				FileOutputStream fos = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// 如果传递过来的文件名不为空，存入本地文件
				if (!DownloadFile.this.fileName.equals("")) {
					String filePath = FileUtils.getFullPath(
							DownloadFile.this.context, DownloadFile.this.dir
									+ File.separator
									+ DownloadFile.this.fileName);
					new File(filePath).delete();
					File file = new File(filePath);
					fos = new FileOutputStream(file);
				}

				InputStream is = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				int currentLength = 0;
				while ((len = is.read(buffer)) != -1) {

					// 统计读取的字节数
					currentLength += len;
					// 如果文件名为空，保存字符串
					if (DownloadFile.this.fileName.equals("")) {
						if (currentLength < maxLength) {
							bos.write(buffer, 0, len);
						}
					}

					if (fos != null) {

						// Progress is published only when saving to a file, once per read chunk of
						// up to 1024 bytes, as strings of bytes so far and the total.
						publishProgress(new String[] {
								String.valueOf(currentLength),
								String.valueOf(totalLength) });

						// 写入文件
						fos.write(buffer, 0, len);
					}

				}

				// File downloads return an empty string, and onPostExecute treats that as success;
				// only an IOException produces null.
				String result = "";
				if (DownloadFile.this.fileName.equals("")) {
					result = bos.toString();
				}

				bos.close();

				if (fos != null) {
					fos.close();
				}
				is.close();

				return result;
			} catch (IOException e) {
				return null;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			DownloadFile.this.onProcess(progress[0], progress[1]);
			if (downloadDialog != null && dialogType != 0) {
				downloadDialog.setProgress(Integer.valueOf(progress[0]));
				downloadDialog.setMax(Integer.valueOf(progress[1]));
			}

		}

		@Override
		protected void onPostExecute(String downloadData) {
			super.onPostExecute(downloadData);
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
			// filePath stays empty for in-memory downloads and is rebuilt from the current dir and
			// fileName.
			String filePath = "";
			if (DownloadFile.this.fileName.equals("") == false) {
				filePath = FileUtils.getFullPath(DownloadFile.this.context,
						DownloadFile.this.dir + File.separator
								+ DownloadFile.this.fileName);
			}
			if (downloadData == null) {
				DownloadFile.this.onFailure(filePath);
			} else {
				DownloadFile.this.onSuccess(downloadData, filePath);
			}
		}
	}

	public String getDir() {
		return dir;
	}

	public DownloadFile setDir(String dir) {
		this.dir = dir;
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public DownloadFile setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public boolean isInThread() {
		return isInThread;
	}

	public DownloadFile setInThread(boolean isInThread) {
		this.isInThread = isInThread;
		return this;
	}

	private void threadDownladAction() {
		URL url;
		HttpURLConnection urlConnection = null;

		try {
			url = new URL(this.url);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);// 不可输出
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			urlConnection.connect();
			String filePath = FileUtils.getFullPath(DownloadFile.this.context,
					DownloadFile.this.dir + File.separator
							+ DownloadFile.this.fileName);
			new File(filePath).delete();
			File file = new File(filePath);
			FileOutputStream fos = new FileOutputStream(file);

			InputStream is = urlConnection.getInputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				// 写入文件
				if (fos != null) {
					fos.write(buffer, 0, len);
				}
			}

			if (fos != null) {
				fos.close();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

	}
}
