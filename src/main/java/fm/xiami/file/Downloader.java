/*
 * When run, copies the stream that HttpUtil.doGetStream fetches for a URL into a file, in 512-byte
 * chunks, and reports progress and failures to an optional listener. The URL and target file are
 * fixed at construction, and setOnDownloadListener must be called before run for any callbacks to
 * arrive.
 */
package fm.xiami.file;

import fm.xiami.util.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *
 * 文件下载
 * @ClassName: Downloader
 */
public class Downloader implements Runnable {
	public static interface OnDownloadListener{
		public void onProgress(double percent);
		public void onFail(int code, String message);
	}


	String mUrl;
	File mFile;
	OnDownloadListener mListener;

	public Downloader(String url, File f) {
		mUrl = url;
		mFile = f;
	}

	public void setOnDownloadListener(OnDownloadListener li)
	{
		mListener = li;
	}

	@Override
	public void run() {
		FileOutputStream fout = null;
		InputStream istream = null;
		try {
			// The output file is opened first, so a bad target path fails before any network
			// request is made.
			fout = new FileOutputStream(mFile);

			istream = HttpUtil.doGetStream(new URL(mUrl));
			int total = istream.available();
			int temp = 0;
			int size = 512;
			int offset = 0;
			byte[] bytes = new byte[size];
			while ((temp = istream.read(bytes)) != -1) {
				fout.write(bytes, 0, temp);
				offset += temp;
				if (mListener != null)
				{
					// Progress is bytes written so far over the count available() reported at the
					// start; e.g. 1024 of 2048 gives 0.5.
					double percent = (double) offset / total;
					mListener.onProgress(percent);
				}
			}
		} catch (FileNotFoundException e){
			e.printStackTrace();
			if (mListener != null)
			{
				// Every failure reports code 0 with the exception message, and no callback marks
				// success.
				mListener.onFail(0, e.getMessage());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (mListener != null)
			{
				mListener.onFail(0,e.getMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mListener != null)
			{
				mListener.onFail(0,e.getMessage());
			}
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close.
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (istream != null) {
				try {
					istream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
