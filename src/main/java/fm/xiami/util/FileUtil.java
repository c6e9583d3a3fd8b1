/*
 * Locates and creates the app's folders on external storage: a cache root plus "file", "img" and
 * "lrc" subfolders. It also reports free space, lists plain files with their total size, saves
 * streams through a temporary file, and strips a URL down to a bare file name. The subfolder
 * getters all depend on getCacheDir, which throws ExteralStorageException when storage is
 * read-only, unmounted or has no cache dir.
 */
package fm.xiami.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import fm.xiami.exception.ExteralStorageException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

	/**
	 * Returns the external cache folder, creating it with all missing parents.
	 */
	@SuppressLint("NewApi")
	public static File getCacheDir(Context ctx) throws ExteralStorageException {
		int version = Build.VERSION.SDK_INT;
		String SDCard = Environment.getExternalStorageState();
		File cachePath = null;
		if (Environment.MEDIA_MOUNTED.equals(SDCard)) {
			// getExternalCacheDir only exists from API 8 onward, so older versions build the
			// Android/data/<package>/cache path by hand.
			if (version < 8) {
				cachePath = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath().concat(
								"/Android/data/" + ctx.getPackageName()
										+ "/cache/"));
			} else {
				cachePath = ctx.getExternalCacheDir();
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(SDCard)) {
			throw new ExteralStorageException("external storage is read only");
		} else {
			throw new ExteralStorageException("external storage is not mounted");
		}
		if (cachePath != null) {
			if (!cachePath.exists()) {
				cachePath.mkdirs();
			}
		} else
			throw new ExteralStorageException("can't find a cache dir");
		return cachePath;
	}
	
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns free external space in whole MiB, or -1 when storage is not mounted. For example,
	 * 4096-byte blocks times 262144 available blocks gives 1073741824 bytes, which divides down to
	 * 1024.
	 */
	public static long checkExternalStorageM() {
		long res = -1;
		int version = Build.VERSION.SDK_INT;
		String SDCard = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(SDCard)) {
			String path = "";
			if (version < 8) {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			}
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			res = blockSize * availableBlocks / 1048576;
		}
		return res;
	}
	
	/**
	 * Returns the summed length of the plain files directly inside path, together with those
	 * files. Subfolders are skipped, not entered. A null listing (not a folder, or a read failure)
	 * gives 0 and an empty array.
	 */
	public static Pair<Long, File[]> dir(File path) {
		long totalSize = 0;
		File[] mlist = path.listFiles();
		List<File> list = new ArrayList<File>();
		if (mlist != null) {
			for (int i = 0; i < mlist.length; i++){
				if (!mlist[i].isDirectory()) {
					totalSize += mlist[i].length();
					list.add(mlist[i]);
				}
			}
		}
		return new Pair<Long, File[]>(totalSize, list.toArray(new File[list.size()]));
	}

	public static File getAudioDir(Context ctx) throws ExteralStorageException {
		File cacheDir = getCacheDir(ctx);
		if (cacheDir == null)
			return null;
		else {
			// mkdir creates only this last level, which works because getCacheDir has already
			// created the parent.
			File fileS = new File(cacheDir.getAbsolutePath().concat("/file"));
			if (!fileS.exists()) {
				fileS.mkdir();
			}
			return fileS;
		}
	}

	public static File getImageDir(Context ctx) throws ExteralStorageException {
		File cacheDir = getCacheDir(ctx);
		if (cacheDir == null)
			return null;
		else {
			File img = new File(cacheDir.getAbsolutePath().concat("/img"));
			if (!img.exists()) {
				img.mkdir();
			}
			return img;
		}
	}
	
	public static File getLrcDir(Context ctx) throws ExteralStorageException {
		File lrc = new File(getCacheDir(ctx).getAbsolutePath().concat("/lrc"));
		if (!lrc.exists()) {
			lrc.mkdir();
		}
		return lrc;
	}
	
	/**
	 * Only one level is created, so parent must already exist.
	 */
	public static File getChildDir(String parent, String child) throws ExteralStorageException {
		File lrc = new File(parent.concat("/" + child));
		if (!lrc.exists()) {
			lrc.mkdir();
		}
		return lrc;
	}

	/**
	 * Writes src to a sibling file named "temp", then renames it onto file, so the target path
	 * never holds partly written data. src is read to its end but not closed, so the caller keeps
	 * ownership of it. Returns false when the temp file cannot be opened, when copying fails, or
	 * when the rename fails.
	 */
	public static boolean saveFile(File file, InputStream src) throws IOException {
		File temp = new File(file.getParent().concat("/temp")); // 临时文件
		if (temp.exists()) { // 删除已经存在的临时文件
			temp.delete();
		}
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				copy(src, out);
			} finally {
				out.close();
			}
			// False when the rename fails, since the target was not written then.
			return temp.renameTo(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (temp.exists())
				temp.delete();
		}
		return false;
	}

	public static String getFileNameFromUrl(String url) {
		String result = null;
		if (url != null && url.lastIndexOf("/") != -1) {
			result = url.substring(url.lastIndexOf("/") + 1, url.length());
			if (result.lastIndexOf(".") != -1) {
				result = result.substring(0, result.lastIndexOf("."));
			}
		}

		return result;
	}

	/**
	 * Copies in 512-byte chunks until read returns -1 (or 0). Neither stream is closed here.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] tmp = new byte[512];
		int i;
		int totalCount = 0;
		while ((i = in.read(tmp)) > 0) {
			out.write(tmp, 0, i);
			totalCount += i;
		}
	}

}
