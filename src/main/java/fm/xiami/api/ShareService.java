/*
 * Holds one share target's id, display name, icon and the user's nickname on it, with a flag for
 * whether it is bound. Each field is set on its own.
 */
package fm.xiami.api;

/**
 * A service a song can be shared to, and whether this user has bound it.
 */
public class ShareService {

    private String serviceId;
    private String name;
    /**
     * Stays false until setIsBinded(true) is called, since Java booleans default to false.
     */
    private boolean isBinded;
    private String nickname;
    private String serviceIcon;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsBinded() {
        return isBinded;
    }

    public void setIsBinded(boolean isBinded) {
        this.isBinded = isBinded;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The icon can be set, but this class has no getter for it.
     */
    public void setServiceIcon(String serviceIcon) {
        this.serviceIcon = serviceIcon;
    }
}
