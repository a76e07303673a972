/*
 * Parses one point XML stream and inserts the Point under the tour id the caller supplies.
 * Exceptions are printed rather than rethrown, so a failed import returns normally.
 */
package com.alsanix.android.importer;

import com.alsanix.android.content.Point;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.PointParser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class PointImporter {
  public static void importPointFile(
      long tourId,
      InputStream pointStream,
      MyToursProviderUtils util
  ) {
    try {
      PointParser pointParser = new PointParser();
      XmlPullParser parser = AbstractParser.createXmlPullParser(pointStream);
      Point point = pointParser.parse(parser);
      util.insertPoint(point, tourId);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
        // Closes the stream even when parsing throws, and any error from closing is ignored.
        IOUtils.closeQuietly(pointStream);
    }
  }
}
