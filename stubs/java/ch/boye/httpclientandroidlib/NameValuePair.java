// Stand-in for httpclientandroidlib's NameValuePair (not served): a request parameter's name and value.
package ch.boye.httpclientandroidlib;

public interface NameValuePair {

    String getName();

    String getValue();
}
