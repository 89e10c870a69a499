package com.sollaza.android.util;

import android.widget.TextView;

/**
 * View helpers across platform versions.
 */
public class ViewUtils {

	/**
	 * Shows the text of tv in capitals: by the view's all-caps setting where the platform has it
	 * (SDK 14 on), otherwise by upper-casing the text itself.
	 */
	public static void setAllCaps(TextView tv) {
		if (AndroidUtils.getSdkVersion() >= 14) {
			tv.setAllCaps(true);
		}
		else {
			tv.setText(tv.getText().toString().toUpperCase());
		}
	}
}
