/*
 * Checks whether external storage is mounted and gives the free space under a path in kilobytes,
 * each method being a separate static call with no shared state.
 */
package com.pd.util;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtil {

	/**
	 * 检查SDCard状态是否可用
	 * 
	 * @return 是否已挂载
	 */
	public static boolean checkSDCard() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		return true;
	}

	/**
	 * 获取指定文件目录的可用空间大小
	 * @param strPath 指定目录
	 * @return 可用空间大小(KB)
	 */
	public static long getAvailaleSize(String strPath) {
		try {
			StatFs fs = new StatFs(strPath);
			long bsize  = fs.getBlockSize();
			long blocks = fs.getAvailableBlocks();
			// Block size and count are held as long, so the product does not overflow int; e.g.
			// 1,000 free blocks of 4,096 bytes give 4,096,000 bytes, or 4,000 KB.
			return (blocks * bsize) / 1024;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as from an invalid path, gives 0, the same result as a full
			// disk.
			return 0;
		}
	}
}
