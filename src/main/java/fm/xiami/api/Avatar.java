package fm.xiami.api;

import fm.xiami.file.ImageSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.XQuery;

/**
 * User avatar; every avatar shares group id 0.
 */
public class Avatar extends Image implements ImageSource {

    public Avatar(String avatarUrl) {
        setUrl(avatarUrl);
        // The file name of the url becomes the image name, which getId returns.
        setAvatarName(avatarUrl);
    }

    public ImageType getType() {
        return ImageType.AVATAR;
    }

    /**
     * The stored url gets a size suffix added.
     */
    public String getUrl(int sizeNum) {
        return XQuery.makeImageUrlBySuffix(super.getUrl(), sizeNum);
    }

    public String getId() {
        return getImageName();
    }

    public int getGroupId() {
        return 0;
    }
    
    private void setAvatarName(String url) {
        setImageName(FileUtil.getFileNameFromUrl(url));
    }
}
