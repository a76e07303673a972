/*
 * Reads the tour list from the operational updates JSON file and enriches each entry with data
 * from the matching installed tour in the content provider. get caches the loaded list in a static
 * field, whose contents set can replace. The other getters read the file again, or for
 * getTopLevelTours use the cached list when present, then filter the tours and sort them by
 * position.
 */
package com.alsanix.android.state;

import android.content.Context;
import android.util.Log;

import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.io.OperationalUpdates;
import com.alsanix.android.parsers.json.JsonException;
import com.alsanix.android.parsers.json.TourParser;
import com.alsanix.android.util.TourUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpdatesState {
	private static UpdatesState instance;
	private static List<Tour> updates;
	
	public static List<Tour> get(Context context) throws IOException {
		if (instance != null) {
			if (updates == null) {
				MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(context);
				File operationalUpdatesFile = OperationalUpdates.getJsonFile(context);
				try {
					// If the JSON cannot be parsed, the error is logged and updates stays null, so
					// this call returns null and the next call tries the load again.
					updates = loadLocalUpdates(operationalUpdatesFile, providerUtils);
				} catch (JsonException e) {
					Log.d("loadLocalUpdates", operationalUpdatesFile.getPath());
					Log.e("loadLocalUpdates", e.getMessage());
				}
				
			}
			return updates;
		}
		else {
			instance = new UpdatesState();
			return get(context);
		}
	}
	
	public static List<Tour> getToursForParent(Context context, Long parentId) throws IOException {
		MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(context);
		List<Tour> tours = loadLocalUpdates(OperationalUpdates.getJsonFile(context), providerUtils);

		Iterator<Tour> iter = tours.iterator();

		while (iter.hasNext()) {
			UpdateJson tour = iter.next();
			// Entries with no parent id are dropped along with those whose parent id differs from
			// parentId.
			if (tour.getParentId() == null || !tour.getParentId().equals(parentId)) {
			    iter.remove();
			}
		}

		// sort tours
		Collections.sort(tours, UpdateJson.POSITION_SORT_COMPARATOR);
		
		return tours;
	}

	public static List<Tour> getAllNonGroupTours(Context context) throws IOException {
		MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(context);
		List<Tour> tours = loadLocalUpdates(OperationalUpdates.getJsonFile(context), providerUtils);

		Iterator<Tour> iter = tours.iterator();

		while (iter.hasNext()) {
			UpdateJson tour = iter.next();
			if (tour.getType().equals("group")) {
			    iter.remove();
			}
		}

		// sort tours
		Collections.sort(tours, UpdateJson.POSITION_SORT_COMPARATOR);
		
		return tours;
	}

	public static List<Tour> getTopLevelTours(Context context) throws IOException {
		MyToursProviderUtils providerUtils = MyToursProviderUtils.Factory.get(context);
		List<Tour> tours = updates;
		if (tours == null) {
			tours = loadLocalUpdates(OperationalUpdates.getJsonFile(context), providerUtils);			
		}

		Iterator<Tour> iter = tours.iterator();

		while (iter.hasNext()) {
			UpdateJson tour = iter.next();
			// Tours with no parent id or a parent id of -1 both count as top level and are kept.
			if (tour.getParentId() != null && !tour.getParentId().equals(-1L)) {
			    iter.remove();
			}
		}

		// sort tours
		Collections.sort(tours, UpdateJson.POSITION_SORT_COMPARATOR);
		
		return tours;
	}

	/**
	 * Entries with no installed tour keep only the JSON values.
	 */
	private static List<Tour> loadLocalUpdates(File operationalUpdatesFile,
			MyToursProviderUtils providerUtils) throws FileNotFoundException {
		// read list of tours from json file
		List<Tour> tours = new TourParser().parseV2Array(new FileInputStream(operationalUpdatesFile));

		// add additional data from content provider (when available)
		Iterator<Tour> iterator = tours.iterator();
		while (iterator.hasNext()) {
			UpdateJson updateJson = iterator.next();
			Tour installedTour = providerUtils.getTour(updateJson.getId());

			// Installed tour fields are copied over the JSON values. latestVersion takes the
			// installed version, installed is true only when the latest normative tour file exists
			// on disk, and the position follows the installed tour.
			if (installedTour != null) {
				updateJson.clone(installedTour, false);
				updateJson.setLatestVersion(installedTour.getVersion());
				try {
					File tourFile = TourUtils.latestNormativeTourFile(installedTour);
					updateJson.setInstalled(tourFile.exists());
				} catch (IOException e) {
					e.printStackTrace();
				}
				updateJson.setPosition(installedTour.getTourPosition());
			}
		}
		return tours;
	}
	
	public static void set(Context context, List<Tour> newUpdates) {
		// A null list is ignored; otherwise the cached list's contents are replaced with
		// newUpdates' entries, so later changes to the caller's list do not reach the cache.
		if (newUpdates != null) {
			if (updates == null) {
				updates = new ArrayList<Tour>();				
			}
			updates.clear();
			updates.addAll(newUpdates);
		}
	}
}
