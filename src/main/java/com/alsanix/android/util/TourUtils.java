/*
 * Builds the path of a tour's zip file, named tour_ followed by the tour id and .zip, inside the
 * tour storage folder.
 */
package com.alsanix.android.util;

import com.alsanix.android.content.UpdateJson;

import java.io.File;
import java.io.IOException;

/**
 * Utilities for dealing with tour logic
 *
 *
 */
public class TourUtils {


    public static File latestNormativeTourFile(UpdateJson tour) throws IOException {
        return new File(FileUtils.getTourStorageFolder() + File.separator + String.format("tour_%d.zip", tour.getId()));
    }

}
