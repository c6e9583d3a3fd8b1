/*
 * Loads a list of images in the background. For each image it uses the local file when one exists,
 * and otherwise downloads it at the chosen size and saves it to the image directory. Each image
 * that ends up on disk is published and passed to the listener on the UI thread, in list order.
 * setImageList must be called before execute; without a list the task does nothing. Cancelling
 * stops the loop between images and drops the listener.
 */
package fm.xiami.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import fm.xiami.exception.ExteralStorageException;
import fm.xiami.file.ImageLoader;
import fm.xiami.file.ImageSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.HttpUtil;
import fm.xiami.util.Log;
import fm.xiami.util.XQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MultiImageTask<T extends ImageSource> extends AsyncTask<Void, ImageSource, Void> {

	public MultiImageTask(int taskId, Context ctx, OnImageLoadListener l) throws ExteralStorageException {
		// Images are read from and saved under the image directory for ctx. taskId is only stored
		// so getTaskId can return it.
		mLoader = new ImageLoader(FileUtil.getImageDir(ctx).getAbsolutePath());
		mListener = l;
		mQuery = new XQuery(ctx);
		this.taskId = taskId;
	}
	
	/**
	 * Set by onCancelled and checked together with isCancelled at the top of each loop step.
	 */
	boolean canceled = false;
	
	List<T> mSources;
	
	/**
	 * Passed to ImageSource.getUrl to choose the download size. It defaults to 0 if setImageList
	 * is never called.
	 */
	int sizeNum = 0;
	
	ImageLoader mLoader;
	OnImageLoadListener mListener;
	XQuery mQuery;
	
	public void setImageList(List<T> sources, int sizeNum) {
		this.sizeNum = sizeNum;
		mSources = sources;
	}
	
	private int taskId;
	public int getTaskId() {
		return taskId;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (mSources != null) {
			int len = mSources.size();
			// Cancellation is checked only between images, so a download already running finishes
			// first.
			for (int i = 0; i < len && !canceled && !isCancelled(); i++) {
				ImageSource source = mSources.get(i);
				File file = mLoader.getImageFile(source);
				if (file.exists()) {
					publishProgress(source);
				} else {
					String imageurl = source.getUrl(sizeNum);

					try {
						// A malformed URL or an I/O error is printed and that image skipped, and
						// the loop moves on.
						InputStream in = HttpUtil.doGetStream(new URL(imageurl));
						mLoader.saveImgFile(in, source);
						in.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Checked again, so a failed download publishes nothing and the listener only
					// hears of images present on disk.
					if (mLoader.getImageFile(source).exists()) {
						publishProgress(source);
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(ImageSource... values) {
		// Only the first value is used, since each publishProgress call passes a single source.
		ImageSource source = values.length > 0 ? values[0] : null;
		if (mListener != null) {
			mListener.onLoad(source);
		}
	}
	
	@Override
	protected void onCancelled() {
		canceled = true;
		// With the listener cleared, progress already queued before cancellation is no longer
		// delivered.
		mListener = null;
		Log.d("mMultiTask: cancelled");
		super.onCancelled();
	}

}
