// Stand-in for LocationClientOption of the Baidu location SDK, which no registry serves; only the
// scan span changes what the stand-in client does.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setProdName(String name) {
	}

	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void disableCache(boolean disable) {
	}
}
