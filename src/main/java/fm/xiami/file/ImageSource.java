/*
 * Describes an image for ImageLoader: its type chooses the storage subdirectory, and its id gives
 * the file name and memory key.
 */
package fm.xiami.file;

/**
 *
 * 图片来源
 *
 * @ClassName: ImageSource
 */
public interface ImageSource {
    /**
     * 图片的类型
     * @returns ImageType
     */
    public ImageType getType();

    /**
     * 图片列表项的ID值
     * @returns String
     */
    public String getId();

    /**
     * 图片的URL地址
     * @returns String
     */
    public String getUrl(int size);

    /**
     * 图片的集合ID
     * @returns int
     */
    public int getGroupId();

    /**
     *
     * 图片的类型，下列类型的图片可以进行下载保存
     *
     * @ClassName: ImageType
     *
     */
    public enum ImageType{
        ARTIST, ALBUM, RADIO, AVATAR, SPLASH
    }
}
