/*
 * Pairs a list of FileInfo with an int position so both travel together as one Serializable
 * object; the position is never checked against the list's size.
 */
package com.renvebex.selfiedv.beans;

import java.io.Serializable;
import java.util.List;

public class PhoneVideoList implements Serializable {

    private int filePosition;
    private List<FileInfo> fileInfoList;

    public int getFilePosition() {
        return filePosition;
    }

    public void setFilePosition(int filePosition) {
        this.filePosition = filePosition;
    }

    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    /**
     * Keeps the caller's list reference itself, so later edits to that list are visible through
     * this object.
     */
    public PhoneVideoList(int filePosition, List<FileInfo> fileInfoList) {
        this.filePosition = filePosition;
        this.fileInfoList = fileInfoList;
    }
}
