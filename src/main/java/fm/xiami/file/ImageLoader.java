/*
 * Loads and saves images described by ImageSource. Files sit under the base path in one
 * subdirectory per image type and are named by the source id. getCache first checks an in-memory
 * map of weak references, then decodes the file, downsampled toward the size set by setScreenSize
 * (500 by 500 by default), and caches the result. The save methods write to the same path that
 * getCache reads.
 */
package fm.xiami.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fm.xiami.exception.ExteralStorageException;
import fm.xiami.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * 图片加载器
 * a. 从内存/文件中读取已下载的图片
 * b. 保存图片到本地文件
 * 图片文件按照 图片类型目录/文件名 进行保存。
 * @ClassName: ImageLoader
 *
 */
public class ImageLoader {
	private String absoluteImagePath;
    /**
     * Ceiling on decoded pixel count, enforced by calcSampleSize's loop.
     */
    public final static int MAX_PIXEL_POINT = 500000;
	/**
	 * Weak references let the collector reclaim bitmaps, so a cleared or recycled entry counts as
	 * a miss.
	 */
	private final Map<String, WeakReference<Bitmap>> mMemCache = new HashMap<String, WeakReference<Bitmap>>();

    private  int mImageWidth = 500;
    private  int mImageHeight = 500;

	public ImageLoader(String path)throws ExteralStorageException
	{
		absoluteImagePath = path;
	}


	/**
	 * 获取缓存的图像
	 * @param source
	 * @return Bitmap
	 */
	public Bitmap getCache(ImageSource source)
	{
		// 首先检查内存中是否有缓存
		String key = getFileName(source, null, null);
		// The memory key uses null affixes, so it differs from the file name built for the same
		// source.
		Bitmap bitmap = getMemCache(key);
		if (bitmap == null) {
			//内存中没有缓存，则检查本地文件
			bitmap = getFileCache(getImageFile(source));
			if (bitmap != null)
			{
				setMemCache(key, bitmap);
			}
		}
		return bitmap;
	}

    public void setScreenSize(int sWidth,int sHeight){
        mImageHeight = sHeight;
        mImageWidth = sWidth;
    }

	private Bitmap getMemCache(String key) {
		Bitmap bitmap = null;
		if (mMemCache.containsKey(key)) {
			bitmap = mMemCache.get(key).get();
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	private void setMemCache(String key, Bitmap bitmap) {
		mMemCache.put(key, new WeakReference<Bitmap>(bitmap));
	}

	private Bitmap getFileCache(File imgFile) {
		Bitmap bitmap = null;
		if (!imgFile.exists())
		{
			return null;
		}
	    bitmap = getBitmap(imgFile, mImageWidth,mImageHeight);
		return bitmap;
	}
	
	public Bitmap getBitmap(File file, int w, int h) {
		Bitmap result = null;
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size is chosen before any pixels
		// are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight,w,h);
		options.inJustDecodeBounds = false;
		Runtime.getRuntime().freeMemory();
		try {
			result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static int calcSampleSize(int width, int height, int needWidth, int needHeight){
		   // Starts from the smaller dimension ratio; e.g. 2000x1500 toward 500x500 gives
		   // min(1500/500, 2000/500) = 3.
		   int sample_size = Math.min(height / needHeight, width  / needWidth);
		   // An image smaller than the target in either dimension gives 0, returned as is;
		   // BitmapFactory treats values below 1 as 1.
		   if (sample_size <= 0) 
		       return sample_size;
		   
		   // 增大采样率，直到解码后的像素数不超过上限
		   while((width * height) / (sample_size * sample_size) > MAX_PIXEL_POINT) {
		       // Decoding by a sample size s divides the pixel count by s squared; for 2000x1500
		       // at 3, 3000000/9 is within 500000, so 3 is kept.
		       sample_size++;
		   }
		   
		   return sample_size;
	};

	/**
     * 获取一个图片文件，方便用户进行设置此图片
     * @return
     */
    public File getImageFile(ImageSource source){
		File file = null;
		try {
			// Joins the type directory and the bare id; if the directory lookup throws, null is
			// returned.
			file = new File(getImagePath(source) + "/"
			        + getFileName(source, "", ""));
		} catch (ExteralStorageException e) {
			e.printStackTrace();
		}
    	return file;
    }

	/**
	 * 保存图片文件到本地。
	 * @param response
	 * @param source
	 */
	public void saveImgFile(InputStream response, ImageSource source) {
			try {
				// A null stream is ignored, and any error while saving is printed and swallowed.
				if (response != null) {
					File savedFile = getImageFile(source);
					FileUtil.saveFile(savedFile, response);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void saveImgFile(Bitmap bitmap, ImageSource source)
	{
			if (bitmap != null) {
				FileOutputStream out = null;
				try {
					File savedFile = getImageFile(source);
					out = new FileOutputStream(savedFile);
					if (out == null) {
						return;
					} else {
						// Always writes PNG; PNG is lossless, so the quality argument has no
						// effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
	}

	/**
	 * 获取指定类型图片的目录路径
	 * @param source
	 * @return
	 * @throws ExteralStorageException
	 */
    private String getImagePath(ImageSource source) throws ExteralStorageException
    {
        //一级目录
    	File imageDir = FileUtil.getChildDir(absoluteImagePath, String.valueOf(source.getType()));

        // The subdirectory is named after the enum constant, e.g. ALBUM, under the base path.
        return imageDir.getAbsolutePath();
    }

    /*
     * 图片文件名规则： 前缀 + 图片 ID + 后缀
     */

    public static String getFileName(ImageSource source, String prefix, String suffix) {
    	// An empty prefix and suffix give the bare id, e.g. 42, while null ones give the text
    	// null42null.
    	return prefix + source.getId() + suffix;
    }




}
