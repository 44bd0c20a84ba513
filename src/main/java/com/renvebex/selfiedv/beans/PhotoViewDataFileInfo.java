/*
 * Bundles a list of FileInfo with the index of the current entry as one Serializable value;
 * currentPosition may be any int, including one outside the list.
 */
package com.renvebex.selfiedv.beans;

import java.io.Serializable;
import java.util.List;

public class PhotoViewDataFileInfo implements Serializable {

    private int currentPosition;
    private List<FileInfo> fileInfoList;

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    /**
     * Serializing this object also requires the given List implementation to be serializable,
     * since the reference is stored exactly as passed.
     */
    public PhotoViewDataFileInfo(int currentPosition, List<FileInfo> fileInfoList) {
        this.currentPosition = currentPosition;
        this.fileInfoList = fileInfoList;
    }
}
