// Stand-in for httpclientandroidlib's URLEncodedUtils (not served): format() form-encodes the pairs in their order.
package ch.boye.httpclientandroidlib.client.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ch.boye.httpclientandroidlib.NameValuePair;

public class URLEncodedUtils {

    /** name=value pairs joined by '&', each name and value encoded as application/x-www-form-urlencoded. */
    public static String format(List<? extends NameValuePair> parameters, String charset) {
        StringBuilder result = new StringBuilder();
        try {
            for (NameValuePair pair : parameters) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(pair.getName(), charset)).append('=');
                if (pair.getValue() != null) {
                    result.append(URLEncoder.encode(pair.getValue(), charset));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return result.toString();
    }
}
