// Stand-in for the expansion-file downloader library (com.aoeu): reads the forced-upgrade file.
package com.aoeu;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads upgrade.xml into parallel lists, one entry per obsolete version:
 * <pre>
 * &lt;upgrade&gt;
 *   &lt;obsolete versionName="1.0" versionCode="1" nag="force" url="market://details?id=..." message="..."/&gt;
 * &lt;/upgrade&gt;
 * </pre>
 * nag is once, always, force, enforce, wififorce or maintenance. versionName or versionCode may be left
 * out (null); an empty or missing message means the built-in text.
 */
public class UpgradeXmlHandler extends DefaultHandler {
    public final List<String> nags = new ArrayList<String>();
    public final List<String> versionNames = new ArrayList<String>();
    public final List<String> versionCodes = new ArrayList<String>();
    public final List<String> urls = new ArrayList<String>();
    public final List<String> messages = new ArrayList<String>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("obsolete".equals(qName)) {
            nags.add(attributes.getValue("nag"));
            versionNames.add(attributes.getValue("versionName"));
            versionCodes.add(attributes.getValue("versionCode"));
            urls.add(attributes.getValue("url"));
            String message = attributes.getValue("message");
            messages.add(message != null ? message : "");
        }
    }
}
