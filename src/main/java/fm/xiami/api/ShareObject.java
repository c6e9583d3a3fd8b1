package fm.xiami.api;

/**
 * What is being shared: its picture, name, id and the message offered for the post.
 */
public class ShareObject {

    private String imgUrl;
    private String name;
    private int id;
    private int id2;
    private String type;
    private String msg;

    public ShareObject(String imgUrl, String name, int id, String msg) {
        this.imgUrl = imgUrl;
        this.name = name;
        this.id = id;
        this.msg = msg;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getMsg() {
        return msg;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    public void setType(String type) {
        this.type = type;
    }
}
