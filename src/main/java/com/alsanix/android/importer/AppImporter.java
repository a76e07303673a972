/*
 * Parses one app XML stream and stores the App through the given provider utils. Returns the app's
 * id, or -1 if parsing or insertion throws.
 */
package com.alsanix.android.importer;

import com.alsanix.android.content.App;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.AppParser;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class AppImporter {
  public static long importAppFile(InputStream appInputStream, MyToursProviderUtils util) {
    // Stays -1 when any step throws, because the exception is printed and not rethrown.
    long appId = -1;
    try {
      AppParser appParser = new AppParser();
      XmlPullParser parser = AbstractParser.createXmlPullParser(appInputStream);
      App app = appParser.parse(parser);
      util.insertApp(app);
      // The id is read from the App object, not taken from the Uri that insertApp returns.
      appId = app.getId();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return appId;
  }

}
