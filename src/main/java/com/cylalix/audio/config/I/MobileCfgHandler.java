/*
 * Collects the configuration entries that match the running device from a SAX parse. A mobile
 * element starts a new MobileConfig only when its model attribute equals Build.MODEL. Child
 * element text is gathered between start and end events and stored in the matching field when each
 * child closes. A closed matching mobile is appended to the list, and currentConfig keeps the last
 * match; callers use one handler per parse and read the getters afterwards.
 */
package com.cylalix.audio.config.I;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler extends DefaultHandler {
    private String version;

    public String getVersion() {
        return version;
    }

    private String deviceName;

    public MobileConfig getCurrentConfig() {
        return currentConfig;
    }

    private MobileConfig currentConfig;
    /**
     * Reset at every start tag and after each stored field, and appended to only once a match
     * exists. It is stored untrimmed, so whitespace inside an element, as in " 2048 ", stays part
     * of the value.
     */
    private String text = "";
    private static final String TAG = "MobileCfgHandler";

    /**
     * inMobile limits the field chain in endElement to the matched entry; inVersion and
     * inImmediate mark an open version or immediate element.
     */
    private boolean inMobile = false;
    private boolean inVersion = false;
    private boolean inImmediate = false;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (currentConfig != null)
            text = text + new String(ch, start, length);
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Tags are compared by exact localName, so ResponseDelay and ResponseDelayFir don't clash.
        // Text of a tag not in the chain is cleared by the next start tag.
        if (inMobile == true) {
            if (currentConfig != null && "factory".equals(localName)) {
                currentConfig.setFactory(text);
                text = "";

            } else if (currentConfig != null && "MinAmplitude".equals(localName)) {
                currentConfig.setMinAmplitude(text);
                text = "";

            } else if (currentConfig != null && "PCMBuffer".equals(localName)) {
                currentConfig.setPCMBuffer(text);
                text = "";

            } else if (currentConfig != null && "SampleRate".equals(localName)) {
                currentConfig.setSampleRate(text);
                text = "";

            } else if (currentConfig != null && "ResponseDelayFir".equals(localName)) {
                currentConfig.setResponseDelayFir(text);
                text = "";

            } else if (currentConfig != null && "Timeout".equals(localName)) {
                currentConfig.setTimeout(text);
                text = "";

            } else if (currentConfig != null && "PlayDelay".equals(localName)) {
                currentConfig.setPlayDelay(text);
                text = "";
            } else if (currentConfig != null && "InitTrackArgs".equals(localName)) {
                currentConfig.setInitTrackArgs(text);
                text = "";
            } else if (currentConfig != null && "_support_3675_only".equals(localName)) {
                currentConfig.set_support_3675_only(text);
                text = "";
            } else if (currentConfig != null && "MaxAmplitude".equals(localName)) {
                currentConfig.setMaxAmplitude(text);
                text = "";

            } else if (currentConfig != null && "ResponseDelay".equals(localName)) {
                currentConfig.setResponseDelay(text);
                text = "";

            } else if (currentConfig != null && "ResponsePreLength".equals(localName)) {
                currentConfig.setResponsePreLength(text);
                text = "";

            } else if (currentConfig != null && "PreLength".equals(localName)) {
                currentConfig.setPreLength(text);
                text = "";

            } else if (currentConfig != null && "EndLength".equals(localName)) {
                currentConfig.setEndLength(text);
                text = "";
            } else if (currentConfig != null && "deviceType".equals(localName)) {
                currentConfig.setDeviceType(text);
                text = "";
            } else if (currentConfig != null && "mobile".equals(localName)) {
                // Ends field capture and appends the entry, but currentConfig is not cleared, so
                // getCurrentConfig still returns it.
                inMobile = false;
                configs.add(currentConfig);
            }
        }

        if (inVersion && "version".equals(localName)) {
            inVersion = false;
        }


        // Handled outside the inMobile check, so immediate is written to the most recently matched
        // config wherever that element appears after the match.
        if (inImmediate && "immediate".equals(localName)) {
            if (currentConfig != null) {
                currentConfig.setImmediate(text);
            }
            text = "";
            inImmediate = false;
        }
    }

    private List configs = new ArrayList();

    public List getConfigList() {
        return configs;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        text = "";

        String phoneModel = Build.MODEL;
        // Entries for other models create no config and leave inMobile false, so their children
        // are ignored; a mobile element with no model attribute never matches.
        if ("mobile".equals(localName) && phoneModel.equals(attributes.getValue("model"))) {
            currentConfig = new MobileConfig();
            currentConfig.setModel(attributes.getValue("model"));
            inMobile = true;
        }

        if ("version".equals(localName)) {
            // Reads the attribute named version of a version element; a later version element
            // overwrites it.
            version = attributes.getValue("version");
            inVersion = true;
        }

        if ("immediate".equals(localName)) {
            inImmediate = true;
        }
    }
}
