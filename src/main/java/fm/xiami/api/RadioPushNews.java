package fm.xiami.api;

/**
 * A news item pushed to the radio app: a title and the uri it opens.
 */
public class RadioPushNews {

    private int id;
    private String title;
    private String uri;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
