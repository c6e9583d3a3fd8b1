/*
 * A plain bean for an account's id, email, nickname, avatar, location, registration time, auth
 * token and two flags. Each is filled and read field by field, and nothing is converted or
 * checked.
 */
package fm.xiami.api;

/**
 * An account as the API returns it; the auth token is the password hash sent with each
 * authorized request.
 */
public class User {

    private int userId;
    private String email;
    private String nickName;
    private String avatarUrl;
    /**
     * This holds a credential, so anything that stores, logs or prints a User carries it too.
     */
    private String authToken;
    private String location;
    /**
     * Stored exactly as set. This class attaches no unit and does no conversion.
     */
    private long registerTime;
    /**
     * Like bind, this is false until set, because booleans default to false.
     */
    private boolean passInitial;
    private boolean bind;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    /**
     * This getter uses a get prefix even though the value is boolean, while bind below uses
     * isBind. Callers must use the names as they stand.
     */
    public boolean getPassInitial() {
        return passInitial;
    }

    public void setPassInitial(boolean passInitial) {
        this.passInitial = passInitial;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
