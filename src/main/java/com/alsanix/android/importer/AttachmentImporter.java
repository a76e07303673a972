/*
 * Parses one attachment XML stream and inserts the Attachment through the provider utils. Errors
 * are printed and swallowed, and the stream is always closed.
 */
package com.alsanix.android.importer;

import com.alsanix.android.content.Attachment;
import com.alsanix.android.content.provider.MyToursProviderUtils;
import com.alsanix.android.parsers.xml.AbstractParser;
import com.alsanix.android.parsers.xml.AttachmentParser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class AttachmentImporter {

  public static void importAttachmentFile(InputStream attachmentInputStream, MyToursProviderUtils util) {
    try {

      AttachmentParser attachmentParser = new AttachmentParser();
      XmlPullParser parser = AbstractParser.createXmlPullParser(attachmentInputStream);
      Attachment attachment = attachmentParser.parse(parser);
      // The parent point id comes from the parsed attachment itself, whereas the point and
      // polyline importers take their parent id from the caller.
      util.insertAttachment(attachment, attachment.getPointId());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
        // Runs on success and on failure; closeQuietly ignores errors raised while closing.
        IOUtils.closeQuietly(attachmentInputStream);
    }
  }
}
