/*
 * Parses one information-page XML stream and inserts the page under the given app id. Any
 * exception from parsing or inserting is printed and swallowed, so the caller gets no sign that
 * the import failed.
 */
package com.alsanix.android.importer;

import com.alsanix.android.content.AppPage;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.AppPageParser;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class AppPageImporter {
  public static void importAppPageFile(
      long appId,
      InputStream appPageInputStream,
      MyToursProviderUtils util
  ) {
    // The stream is not closed here, unlike in the attachment, point and polyline importers.
    try {
      AppPageParser appPageParser = new AppPageParser();
      XmlPullParser parser = AbstractParser.createXmlPullParser(appPageInputStream);
      AppPage appPage = appPageParser.parse(parser);
      util.insertAppPage(appPage, appId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
