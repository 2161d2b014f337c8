/*
 * Turns the permissions XML stream into a list of AppListPermissionItem objects in document order.
 * A single pull loop tracks the item being built and the last text seen. Each child's end tag
 * copies that text into the item, and the permission end tag adds the item to the list. The stream
 * is closed however the loop ends.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads assets/permissions.xml: one permission element per permission, each with the children
 * title (the short name formatPermission makes), risk (a PermissionRisk name), desc and
 * detailed_desc.
 */
public class XMLPullParserHandler {

    public List<AppListPermissionItem> parse(InputStream is) throws IOException {
        List<AppListPermissionItem> permissions = new ArrayList<AppListPermissionItem>();
        AppListPermissionItem permission = null;
        // Text is reset at every start tag, so an element with no text gets "" rather than a
        // previous sibling's text.
        String text = "";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    text = "";
                    // A new permission start tag replaces any item still being built.
                    if (tag.equals("permission")) {
                        permission = new AppListPermissionItem();
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Trimming turns the whitespace between tags into "", and removes padding
                    // around the values.
                    text = parser.getText().trim();
                } else if (eventType == XmlPullParser.END_TAG && permission != null) {
                    if (tag.equals("permission")) {
                        permissions.add(permission);
                        permission = null;
                    } else if (tag.equals("title")) {
                        permission.setTitle(text);
                    } else if (tag.equals("risk")) {
                        // valueOf needs the exact enum name, such as "HIGH". Any other text throws
                        // IllegalArgumentException, which is not caught here and ends the whole
                        // parse.
                        permission.setRisk(PermissionRisk.valueOf(text));
                    } else if (tag.equals("desc")) {
                        permission.setDesc(text);
                    } else if (tag.equals("detailed_desc")) {
                        permission.setDetailed_desc(text);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when parsing throws, so callers must not read it again.
            is.close();
        }
        return permissions;
    }
}
