/*
 * Builds the Theme from the app's build attributes JSON on the first get call, then returns that
 * cached Theme on later calls whatever App they pass.
 */
package com.alsanix.android.state;

import com.alsanix.android.content.App;
import com.alsanix.android.content.Theme;

public class ThemeState {
	private static ThemeState instance;
	private static Theme theme;
	
	public static Theme get(App app) {
		if (instance != null) {
			if (theme == null) {
				String buildAttributesJson = app.getBuildAttributes();
				theme = Theme.Factory.newFromString(buildAttributesJson);
			}
			return theme;
		}
		else {
			instance = new ThemeState();
			return get(app);
		}
	}
}
