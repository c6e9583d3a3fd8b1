package fm.xiami.api;

import fm.xiami.file.ImageSource;

/**
 * Single splash image; the id is fixed, so a new one replaces the old one under the same name.
 */
public class SplashImage extends Image implements ImageSource {

    public static final String SPLASH_IMAGE_NAME = "SPLASH_IMAGE";

    private long updateTime;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public ImageType getType() {
        return ImageType.SPLASH;
    }

    /**
     * The size number is ignored; there is only one size.
     */
    @Override
    public String getUrl(int sizeNum) {
        return super.getUrl();
    }

    @Override
    public String getId() {
        return SPLASH_IMAGE_NAME;
    }

    @Override
    public int getGroupId() {
        return 0;
    }
}
