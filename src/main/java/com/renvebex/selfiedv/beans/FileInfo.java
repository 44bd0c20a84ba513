/*
 * Carries one media file's metadata between screens as a plain Serializable holder. Each field is
 * set and read only through its own accessor, and nothing is computed or checked inside the class.
 * The AVI flag, duration, width and height start at false and 0 and keep those values until a
 * setter runs, while the string fields and the File reference start as null. The File and the path
 * string are stored separately and are never kept in step with each other.
 */
package com.renvebex.selfiedv.beans;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {

    private String mTitle;

    private long mSize;

    private boolean isDirectory;

    private String mPath;

    private String createDate;

    private String dateMes;

    /**
     * These defaults hold until setIsAVI, setTotalTime, setWidth or setHeight is called, so a
     * reader cannot tell an unset value from a real false or 0.
     */
    private boolean isAVI = false;

    private long totalTime = 0;

    private long width = 0;

    private long height = 0;

    private File file;

    private String nyrStr;

    private String sfmStr;

    private boolean isFirstDay;

    private String fileFullName;//加后缀名称

    public FileInfo() {
    }

    /**
     * Stores only the File; mPath, mTitle and the other strings stay null, because getPath reads
     * mPath and never derives it from this File.
     */
    public FileInfo(File file) {
        this.file = file;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long fileSize) {
        this.mSize = fileSize;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public String getPath() {
        return mPath;
    }

    public void setIsAVI(boolean isAVI) {
        this.isAVI = isAVI;
    }

    public boolean getIsAVI() {
        return this.isAVI;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    public void setWidth(long wid) {
        this.width = wid;
    }

    public long getWidth() {
        return this.width;
    }

    public void setHeight(long heig) {
        this.height = heig;
    }

    public long getHeight() {
        return this.height;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public void setDateMes(String str) {
        this.dateMes = str;
    }

    public String getDateMes() {
        return this.dateMes;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getNyrStr() {
        return nyrStr;
    }

    public void setNyrStr(String nyrStr) {
        this.nyrStr = nyrStr;
    }

    public String getSfmStr() {
        return sfmStr;
    }

    public void setSfmStr(String sfmStr) {
        this.sfmStr = sfmStr;
    }

    /**
     * Joins title, full name, create date and path through their getters; any of them left unset
     * prints as the text null rather than failing.
     */
    @Override
    public String toString() {
        return "title：" + this.getTitle() + ",fullName: " + this.getFileFullName() + ",createDate: " + this.getCreateDate() + ",path: " + this.getPath();
    }

    public boolean getFirstDay() {
        return isFirstDay;
    }

    public void setFirstDay(boolean firstDay) {
        isFirstDay = firstDay;
    }

    public String getFileFullName() {
        return fileFullName;
    }

    public void setFileFullName(String fileFullName) {
        this.fileFullName = fileFullName;
    }
}
