/*
 * Collects the DirectoryEntry objects of one image file directory along with a separately set
 * entry count, and finds entries by tag.
 */
package com.syvolin.mirrorlesscamera.bean;

import java.util.ArrayList;
import java.util.List;

public class ImageFileDirectory {
    private static final String TAG = "ImageFileHeader";
    /**
     * Set only through setDENumber and never compared with the list size.
     */
    private int DENumber;
    private List<DirectoryEntry> DEList = new ArrayList<DirectoryEntry>();

    /**
     * 设置DE的个数
     */
    public void setDENumber(int number) {
        this.DENumber = number;
    }

    /**
     * 向List中添加DE
     */
    public boolean addDE2List(DirectoryEntry DE) {
        return DEList.add(DE);
    }

    /**
     * 通过tag值获得DE
     */
    public DirectoryEntry getDEbyTag(int tag) {
        // Linear scan returning the first entry with the tag, or null when none matches.
        for (DirectoryEntry DE : DEList) {
            if (DE.getTag() == tag) {
                return DE;
            }
        }
        return null;
    }

    /**
     * 获取DE的数量
     */
    public int getDENumber() {
        return DENumber;
    }

    /**
     * 获取DE的列表
     */
    public List<DirectoryEntry> getDEList() {
        // Returns the internal list itself, so changes made by the caller alter this directory.
        return DEList;
    }
}
