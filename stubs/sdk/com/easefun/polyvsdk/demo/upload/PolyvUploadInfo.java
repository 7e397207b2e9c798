/*
 * Stand-in for the Polyv SDK demo's upload record (com.easefun.polyvsdk.demo.upload).
 */
package com.easefun.polyvsdk.demo.upload;

public class PolyvUploadInfo {
	String filepath, title, desc;
	long filesize;

	public PolyvUploadInfo(String filepath, String title, String desc) {
		this.filepath = filepath;
		this.title = title;
		this.desc = desc;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
