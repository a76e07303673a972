/*
 * Parses one polyline XML stream and inserts the Polyline under the caller's tour id. Parse or
 * insert failures are printed and swallowed, so a failed import returns like a successful one.
 */
package com.alsanix.android.importer;

import com.alsanix.android.content.Polyline;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.PolylineParser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class PolylineImporter {
  public static void importPolylineFile(
      long tourId,
      InputStream polylineStream,
      MyToursProviderUtils providerUtils
  ) {
    try {
      PolylineParser polylineParser = new PolylineParser();
      XmlPullParser parser = AbstractParser.createXmlPullParser(polylineStream);
      Polyline polyline = polylineParser.parse(parser);
      // The returned Uri is discarded, so the caller cannot learn the new row's id from this
      // method.
      providerUtils.insertPolyline(polyline, tourId);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
        // Closes the stream in every case; errors from closing are suppressed by closeQuietly.
        IOUtils.closeQuietly(polylineStream);
    }
  }
}
