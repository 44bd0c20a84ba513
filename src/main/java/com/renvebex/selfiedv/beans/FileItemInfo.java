/*
 * Holds one row of data for a recorded file: dates, camera name, size, path, video details and
 * three boolean flags. Values arrive either through the thirteen-argument constructor or through
 * individual setters, and the class itself neither validates nor derives anything. The File
 * reference sits outside that set: neither constructor nor toString touches it, so it is attached
 * only by setFile.
 */
package com.renvebex.selfiedv.beans;

import java.io.File;
import java.io.Serializable;

public class FileItemInfo implements Serializable {

    private String createDate;
    private String createHourMin;
    private String cameraName;
    private long size;

    private String path;
    private String dateMes;

    /**
     * Like the flags below, these start false or 0 when the no-argument constructor is used and
     * keep that value until their setter runs.
     */
    private boolean isAVI = false;
    private long totalTime = 0;
    private long width = 0;
    private long height = 0;

    /**
     * Stays null after either constructor; only setFile assigns it.
     */
    private File file;

    /**
     * isChecked, firstFile and firstDay are independent booleans; nothing here keeps them
     * consistent with each other or with createDate.
     */
    private boolean isChecked = false;
    private boolean firstFile = false;
    private boolean firstDay = false;

    public FileItemInfo() {
    }

    /**
     * Arguments are assigned strictly by position, so swapping neighbours of the same type, such
     * as width and height or the three trailing booleans, compiles and runs but fills the wrong
     * fields; for example passing height 1080 before width 1920 makes getWidth return 1080.
     */
    public FileItemInfo(String createDate, String createHourMin, String cameraName, long size, String path, String dateMes, boolean isAVI, long totalTime, long width, long height, boolean isChecked, boolean firstFile, boolean firstDay) {
        this.createDate = createDate;
        this.createHourMin = createHourMin;
        this.cameraName = cameraName;
        this.size = size;
        this.path = path;
        this.dateMes = dateMes;
        this.isAVI = isAVI;
        this.totalTime = totalTime;
        this.width = width;
        this.height = height;
        this.isChecked = isChecked;
        this.firstFile = firstFile;
        this.firstDay = firstDay;
    }

    /**
     * Prints every field except the File, so two items differing only in their File give identical
     * text; null strings appear as null inside the quotes.
     */
    @Override
    public String toString() {
        return "FileItemInfo{" +
                "createDate='" + createDate + '\'' +
                ", createHourMin='" + createHourMin + '\'' +
                ", cameraName='" + cameraName + '\'' +
                ", size=" + size +
                ", path='" + path + '\'' +
                ", dateMes='" + dateMes + '\'' +
                ", isAVI=" + isAVI +
                ", totalTime=" + totalTime +
                ", width=" + width +
                ", height=" + height +
                ", isChecked=" + isChecked +
                ", firstFile=" + firstFile +
                ", firstDay=" + firstDay +
                '}';
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateHourMin() {
        return createHourMin;
    }

    public void setCreateHourMin(String createHourMin) {
        this.createHourMin = createHourMin;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDateMes() {
        return dateMes;
    }

    public void setDateMes(String dateMes) {
        this.dateMes = dateMes;
    }

    /**
     * Named isAVI here while FileInfo exposes the same flag as getIsAVI, so code copying between
     * the two classes must use both names.
     */
    public boolean isAVI() {
        return isAVI;
    }

    public void setIsAVI(boolean isAVI) {
        this.isAVI = isAVI;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean getFirstFile() {
        return firstFile;
    }

    public void setFirstFile(boolean firstFile) {
        this.firstFile = firstFile;
    }

    public boolean getFirstDay() {
        return firstDay;
    }

    public void setFirstDay(boolean firstDay) {
        this.firstDay = firstDay;
    }
}
