package com.alsanix.android.action;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alsanix.android.content.Tour;
import com.alsanix.android.content.UpdateJson;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.importer.AttachmentImporter;
import com.alsanix.android.importer.PointImporter;
import com.alsanix.android.importer.PolylineImporter;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.TourParser;
import com.alsanix.android.parsers.xml.XmlException;
import com.alsanix.android.util.FileUtils;
import com.alsanix.android.util.TourUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared install steps for tour actions; subclasses choose the thread and what runs before
 * installTour.
 */
public abstract class AbstractTourAction implements TourAction {
	public static final String TAG = "AbstractTourAction";
	
	/**
	 * Status codes sent in Message.arg1; the handler tells stages apart by them, so keep the
	 * values distinct.
	 */
	public final static int DECOMPRESSING = 0;
	public final static int INSTALLING = 1;
	public final static int COMPLETE = 2;
	public final static int ERROR = 3;
	public final static int UPDATING = 4;
	public final static int UNZIP_ERROR = 5;
	
	/* Message data */
	protected Handler mHandler;
	
	/* Content provider access */
	protected MyToursProviderUtils providerUtils;
	
	/** Tour */
	protected final UpdateJson mTour;
	
	/**
	 * Constructor
	 * @param context
	 * @param tour
	 * @param handler
	 */
	public AbstractTourAction(Context context, UpdateJson tour, Handler handler) {
		mTour = tour;
		mHandler = handler;
		providerUtils = MyToursProviderUtils.Factory.get(context);
	}
	
	/**
	 * Call to start thread
	 */
	@Override
	public abstract void run();
	
	/**
	 * Unzips the tour archive, parses tour.xml and imports the point,
	 * attachment and polyline xml files into the content provider,
	 * reporting the progress through the handler.
	 */
	protected void installTour() {
		try {
			
			
			/* Send a message to update the status monitor */
			Message message = mHandler.obtainMessage();
			// Every status uses a fresh Message from obtainMessage, since a Message that was
			// already sent must not be reused.
			message.arg1 = DECOMPRESSING;
			mHandler.sendMessage(message);
			
			Log.i(TAG, "uncompressing tour file");
			
			/* Get a base path to store the files */
			File baseStorage = FileUtils.getTourStorageFolder();
			
			/* Get a path to the latest tour */
			File tourFile = TourUtils.latestNormativeTourFile(mTour);
			
			/** Set the path to unzip to based on the tour id (for Tour localId) */
			String path = baseStorage + File.separator + mTour.getId() + File.separator;
			// Target is <storage>/<tour id>/ with a trailing separator, so names append directly,
			// e.g. path + "tour.xml".
			File destination = new File(path);
			
			/** Delete any existing files */
			if (destination.exists()) {
				// Clears files left by an earlier install so stale point files are not imported
				// again.
				FileUtils.delete(destination);
			}
			
			/** Unzip tour file to directory */
			try {
				// If extraction fails, the archive is deleted and UNZIP_ERROR is sent instead of
				// ERROR, before anything is written to the provider.
				FileUtils.unzip(tourFile.getCanonicalPath(), path);
			} catch (IOException e) {
				Log.w(TAG, "Error extracting tour zip file", e);
				
				/* Delete zip file if unzip fails */
				FileUtils.delete(tourFile);
				
				/* Send a message to update the status monitor */
				message = mHandler.obtainMessage();
				message.arg1 = UNZIP_ERROR;
				mHandler.sendMessage(message);
				
				return;
			}
			
			Log.i(TAG, "installing tour");
			
			/* Update the status monitor */
			message = mHandler.obtainMessage();
			message.arg1 = this instanceof UpdateTourAction ? UPDATING : INSTALLING;
			mHandler.sendMessage(message);
			
			/* Parse the tour.xml */
			TourParser tourParser = new TourParser();
			// tour.xml must sit at the archive root; if it is missing, FileInputStream throws and
			// the handler receives ERROR.
			Tour tour;
			try (InputStream tourInput = new FileInputStream(path + "tour.xml")) {
				tour = tourParser.parse(AbstractParser.createXmlPullParser(tourInput));
			}
			
			// Identity and listing fields come from mTour and override whatever the parsed XML
			// contained.
			tour.setId(mTour.getId());
			tour.setType(mTour.getType());
			tour.setTourPosition(mTour.getPosition());
			
			/* Copy tour fields which are handled by the content provider */
			tour.setCoverImageSmallUrl(mTour.getCoverImageSmallUrl());
			tour.setCoverImageUrl(mTour.getCoverImageUrl());
			tour.setParentId(mTour.getParentId());
			tour.setCoverImageLargeUrl(mTour.getCoverImageLargeUrl());
			tour.setPosition(mTour.getPosition());
			tour.setLengthDays(mTour.getLengthDays());
			tour.setLengthHours(mTour.getLengthHours());
			tour.setLengthMinutes(mTour.getLengthMinutes());
			tour.setPreviewMapUrl(mTour.getPreviewMapUrl());
			tour.setPrice(mTour.getPrice());
			tour.setSize(mTour.getSize());
			tour.setTourId(mTour.getTourId());
			
			/* Either insert or update the tour */
			if (providerUtils.tourExists(tour.getId())) {
				providerUtils.updateTour(tour, mTour.getAppId());
			} else {
				providerUtils.insertTour(tour, mTour.getAppId());
			}
			
			/** Import Points */
			
			/** List the point files */
			String files[] = destination.list(new PointFilenameFilter());
			
			/* Import the points */
			for (String file : files) {
				
				// Only the matching xml files are deleted after import; every other extracted file
				// stays in the tour folder.
				InputStream input = new FileInputStream(path + file);
				
				/* Import the point */
				PointImporter.importPointFile(mTour.getId(), input, providerUtils);
				
				/* Delete the xml */
				FileUtils.delete(new File(path + file));
			}
		
			/** Import Attachments */
			files = destination.list(new AttachmentFilenameFilter());
			
			for (String file : files) {
				
				InputStream input = new FileInputStream(path + file);
				
				/* Import the attachment */
				AttachmentImporter.importAttachmentFile(input, providerUtils);
				
				/* Delete the xml */
				FileUtils.delete(new File(path + file));
			}

			for (String file : destination.list(new PolylineFilenameFilter())) {
				/* Import the polyline */
				PolylineImporter.importPolylineFile(mTour.getId(), new FileInputStream(path + file), providerUtils);
				
				/* Delete the xml */
				FileUtils.delete(new File(path + file));
			}
			
			/* Delete the tour.xml */
			FileUtils.delete(new File(path + "tour.xml"));
			
			/* Flag the tour as installed */
			tour.setInstalled(true);
			
			/* Save the installed flag */
			providerUtils.updateTour(tour, mTour.getAppId());
			
			/* Send a message to update the status monitor */
			message = mHandler.obtainMessage();
			// Reached only after every import succeeded, so the installed flag is never saved for
			// a partial install; obj carries the saved Tour.
			message.arg1 = COMPLETE;
			message.obj = tour;
			mHandler.sendMessage(message);

		} catch (IOException e) {
			// IO and XML failures both report ERROR; extracted files and rows already written are
			// left in place.
			Log.w(TAG, "Error installing tour", e);
			
			/* Send a message to update the status monitor */
			Message message = mHandler.obtainMessage();
			message.arg1 = ERROR;
			
			mHandler.sendMessage(message);
		} catch (XmlException e) {
			Log.w(TAG, "Error parsing tour XML", e);
			
			/* Send a message to update the status monitor */
			Message message = mHandler.obtainMessage();
			message.arg1 = ERROR;
			
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Filter class for point files
	 * within a tour's directory
	 */
	class PointFilenameFilter implements FilenameFilter {
		/**
		 * Matching is case-sensitive: "point_1.xml" passes, "Point_1.XML" does not.
		 */
		@Override
		public boolean accept(File dir, String name) {
			/** Point files start with "point_" and end with ".xml" */
			return (name.startsWith("point_") && name.endsWith(".xml"));
		}
	}
	
	class AttachmentFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			/** Attachment files start with "attachment_" and end with ".xml" */
			return (name.startsWith("attachment_") && name.endsWith(".xml"));
		}
	}
	
	class PolylineFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			/** Polyline files start with "polyline_" and end with ".xml" */
			return (name.startsWith("polyline_") && name.endsWith(".xml"));
		}
	}
	
}
