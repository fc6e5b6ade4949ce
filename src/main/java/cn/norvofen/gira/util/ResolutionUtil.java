package cn.norvofen.gira.util;

import android.content.Context;

/**
 * 分辨率工具
 */
public class ResolutionUtil {

	/**
	 * Rounds to the nearest pixel, as SimpleCalendar.dp2px does.
	 */
	public static int dp2px(Context context, int dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * density + 0.5f);
	}
}
