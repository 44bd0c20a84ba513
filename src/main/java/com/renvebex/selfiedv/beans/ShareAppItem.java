/*
 * Describes one share option as an int id, a display name and a package name, all fixed at
 * construction and changeable afterwards through setters; it implements Serializable and holds no
 * other state.
 */
package com.renvebex.selfiedv.beans;

import java.io.Serializable;

public class ShareAppItem implements Serializable {
    private int shareRsId;
    private String shareName;
    private String sharePackageName;

    public int getShareRsId() {
        return shareRsId;
    }

    public void setShareRsId(int shareRsId) {
        this.shareRsId = shareRsId;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getSharePackageName() {
        return sharePackageName;
    }

    public void setSharePackageName(String sharePackageName) {
        this.sharePackageName = sharePackageName;
    }

    /**
     * The only constructor takes all three values, so no instance exists without them, though null
     * strings are accepted and stored as given.
     */
    public ShareAppItem(int shareRsId, String shareName, String sharePackageName) {
        this.shareRsId = shareRsId;
        this.shareName = shareName;
        this.sharePackageName = sharePackageName;
    }
}
