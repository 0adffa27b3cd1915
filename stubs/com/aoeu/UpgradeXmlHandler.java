// Stand-in for the expansion-file downloader library (com.aoeu): reads the forced-upgrade file.
package com.aoeu;

import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

public class UpgradeXmlHandler extends DefaultHandler {
    public final List<String> nags = new ArrayList<String>();
    public final List<String> versionNames = new ArrayList<String>();
    public final List<String> versionCodes = new ArrayList<String>();
    public final List<String> urls = new ArrayList<String>();
    public final List<String> messages = new ArrayList<String>();
}
