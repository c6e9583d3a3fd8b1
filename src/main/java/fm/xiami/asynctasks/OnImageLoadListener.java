/*
 * Callback given each image source whose file MultiImageTask has on disk.
 */
package fm.xiami.asynctasks;

import fm.xiami.file.ImageSource;

public interface OnImageLoadListener {
	public void onLoad(ImageSource source);
}
