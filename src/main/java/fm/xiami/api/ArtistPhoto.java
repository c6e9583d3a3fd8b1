package fm.xiami.api;

import fm.xiami.file.ImageSource;
import fm.xiami.util.FileUtil;
import fm.xiami.util.XQuery;

/**
 * Photo of one artist; the artist id serves as its group id.
 */
public class ArtistPhoto extends Image implements ImageSource {
    
    private int artistId;

    public ArtistPhoto(int artistId, String imageUrl) {
        setArtistId(artistId);
        setUrl(imageUrl);
        // The image name comes from the file part of the url and is also returned as the id.
        setArtistPhotoName(imageUrl);
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }
    
    private void setArtistPhotoName(String url) {
        setImageName(FileUtil.getFileNameFromUrl(url));
    }

    @Override
    public ImageType getType() {
        return ImageType.ARTIST;
    }

    /**
     * The size number is applied as a suffix to the stored url rather than stored separately.
     */
    @Override
    public String getUrl(int sizeNum) {
        return XQuery.makeImageUrlBySuffix(super.getUrl(), sizeNum);
    }

    @Override
    public String getId() {
        return getImageName();
    }

    @Override
    public int getGroupId() {
        return artistId;
    }
    
    
}
