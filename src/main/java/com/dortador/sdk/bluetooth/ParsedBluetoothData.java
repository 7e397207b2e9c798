/*
 * Mutable holder for fields parsed from an advertisement; uuids starts as an empty list, and
 * toString prints all four fields on one line.
 */
package com.dortador.sdk.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙广播数据解析结果
 */
public class ParsedBluetoothData {
	public byte flags;
	public List<UUID> uuids = new ArrayList<UUID>();
	public String localName;
	public short manufacturer;

	@Override
	public String toString() {
		return "flags=" + flags + ", uuids=" + uuids + ", localName=" + localName + ", manufacturer=" + manufacturer;
	}
}
