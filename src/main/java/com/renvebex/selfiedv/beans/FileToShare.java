package com.renvebex.selfiedv.beans;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * The file to share and the apps offered for it, passed to ShareDialog as one argument.
 */
public class FileToShare implements Serializable {
	private final List<ShareAppItem> list;
	private final File file;

	public FileToShare(List<ShareAppItem> list, File file) {
		this.list = list;
		this.file = file;
	}

	public List<ShareAppItem> getList() {
		return list;
	}

	public File getFile() {
		return file;
	}
}
