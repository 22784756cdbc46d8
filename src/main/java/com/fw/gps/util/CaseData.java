/*
 * Maps a heading in degrees and a status code to a device icon, and a heading to a compass name,
 * both through one shared eight-sector lookup.
 */
package com.fw.gps.util;

import com.fw.ht.R;

/**
 * 由方向角与状态取得设备图标与方向名称。
 */
public class CaseData {

	/** 状态 0 未启用, 1 运动, 2 静止, 3 离线, 4 欠费；每种状态 8 个方向 */
	private static final int[][] ICONS = {
			{ R.drawable.dev_s0_d0, R.drawable.dev_s0_d1, R.drawable.dev_s0_d2, R.drawable.dev_s0_d3,
					R.drawable.dev_s0_d4, R.drawable.dev_s0_d5, R.drawable.dev_s0_d6, R.drawable.dev_s0_d7 },
			{ R.drawable.dev_s1_d0, R.drawable.dev_s1_d1, R.drawable.dev_s1_d2, R.drawable.dev_s1_d3,
					R.drawable.dev_s1_d4, R.drawable.dev_s1_d5, R.drawable.dev_s1_d6, R.drawable.dev_s1_d7 },
			{ R.drawable.dev_s2_d0, R.drawable.dev_s2_d1, R.drawable.dev_s2_d2, R.drawable.dev_s2_d3,
					R.drawable.dev_s2_d4, R.drawable.dev_s2_d5, R.drawable.dev_s2_d6, R.drawable.dev_s2_d7 },
			{ R.drawable.dev_s3_d0, R.drawable.dev_s3_d1, R.drawable.dev_s3_d2, R.drawable.dev_s3_d3,
					R.drawable.dev_s3_d4, R.drawable.dev_s3_d5, R.drawable.dev_s3_d6, R.drawable.dev_s3_d7 },
			{ R.drawable.dev_s4_d0, R.drawable.dev_s4_d1, R.drawable.dev_s4_d2, R.drawable.dev_s4_d3,
					R.drawable.dev_s4_d4, R.drawable.dev_s4_d5, R.drawable.dev_s4_d6, R.drawable.dev_s4_d7 } };

	/**
	 * Direction names in the same clockwise order as the icon columns, starting at north.
	 */
	private static final int[] COURSES = { R.string.north, R.string.northeast, R.string.east,
			R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest };

	/** 方向角所在的八方位，0 为正北，顺时针 */
	private static int direction(int course) {
		// Normalises negatives, then shifts by 22 so each 45-degree sector is centred on its
		// direction: 350 gives (350+360+22)%360=12, 12/45=0 north; 67 gives 89/45=1 northeast; -90
		// gives 292/45=6 west. The result is always 0 to 7.
		return (((course % 360) + 360 + 22) % 360) / 45;
	}

	public static int returnIconInt(int course, int status) {
		// An out-of-range status falls back to row 0 instead of throwing.
		if (status < 0 || status >= ICONS.length) {
			status = 0;
		}
		return ICONS[status][direction(course)];
	}

	public static int returnCourse(int course) {
		return COURSES[direction(course)];
	}
}
