package fm.xiami.api;

/**
 * Base of the downloadable images: the url they are fetched from and the name they are stored
 * under.
 */
public class Image {

    private String url;

    private String imageName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
