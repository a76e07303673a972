/*
 * Imports the bundled app content on the first get call and caches the resulting App in static
 * fields. loadApp loads the app descriptor and page files from the assets Content folder into the
 * content provider, reads back the first stored app, and seeds custom_stop.css in the app assets
 * folder from that app's custom stop CSS.
 */
package com.alsanix.android.state;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.alsanix.android.app537.R;
import com.alsanix.android.content.App;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.importer.AppImporter;
import com.alsanix.android.importer.AppPageImporter;
import com.alsanix.android.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppState {
	private static AppState instance;
	private static App app;
	
	public static App get(Context context) throws IOException {
		if (instance != null) {
			if (app == null) {
				MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(context);
				app = loadApp(context.getResources(), context.getAssets(), providerUtils);
			}
			return app;
		}
		else {
			instance = new AppState();
			return get(context);
		}
	}
	
	protected static App loadApp(Resources res, AssetManager assets, MyToursProviderUtils providerUtils) throws IOException {
		// The app is imported first because each page import needs the id it returns.
		long appId = AppImporter.importAppFile(assets.open("Content/app.xml"), providerUtils);

		for (String filename : assets.list("Content")) {
			// Only names starting with app_page_ are imported as pages.
			if (filename != null && filename.startsWith("app_page_")) {
				AppPageImporter.importAppPageFile(appId,
						assets.open("Content/" + filename), providerUtils);
			}
		}

		App imported = providerUtils.getFirstApp();
		
		File currentAppAssetFolder = FileUtils.getAppAssetsStorageFolder();
		File customStopCssFile = new File(currentAppAssetFolder.getCanonicalPath() + File.separator + "custom_stop.css");
		// An existing CSS file is kept as it is across loads.
		if (!customStopCssFile.exists()) {
			boolean newFile = customStopCssFile.createNewFile();
			if (newFile) {
				String importedCustomStopCss = imported.getCustomStopCss();
				if (importedCustomStopCss != null) {
					FileWriter writer = new FileWriter(customStopCssFile);
					// The reset rules are prepended only to non-blank CSS.
					if (!"".equals(importedCustomStopCss.trim())) {
						writer.write(res.getString(R.string.default_css_reset));
					}
						
					writer.write(importedCustomStopCss);
					writer.close();
				}
			}
		}
		
		return imported;
	}
}
