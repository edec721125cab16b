/*
 * SAX handler that picks the mobile entries in a device-config XML whose model attribute equals
 * this device's Build.MODEL, and turns their child elements into MobileConfig objects.
 * startElement clears the text buffer and sets flags, characters accumulates text, and endElement
 * copies the buffer into the matching setter. The flags carry state between these callbacks.
 * Matching entries are appended to configList when their mobile element closes, and the version
 * attribute is kept separately. After parsing, callers read getConfigList, getVersion and getmCfg.
 */
package com.cylalix.audio.manage.util;

import android.os.Build;

import com.cylalix.audio.manage.model.MobileConfig;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileCfgHandler extends DefaultHandler {
    private static final String TAG = "MobileCfgHandler";
    /**
     * Every mobile entry matching this device, in document order.
     */
    private List<MobileConfig> configList;
    /**
     * Config being filled. Once a match is found it stays set, so after parsing it refers to the
     * last matched entry.
     */
    private MobileConfig mCfg;
    /**
     * Text collected since the last start tag. SAX may split one text node over several characters
     * calls, so the pieces are concatenated.
     */
    private String temp = "";
    /**
     * True from a matching mobile start tag until its end tag; child values are stored only while
     * it is set.
     */
    private boolean flag = false;
    private boolean flagVer = false;
    /**
     * Set between the start and end tags of immediate.
     */
    private boolean flagImmediate = false;
    private String version;
    private String immediate;

    public MobileCfgHandler() {
        configList = new ArrayList<MobileConfig>();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text is dropped until a matching mobile has been seen, so content before it never builds
        // up.
        if (mCfg != null) {
            temp = temp + new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    // 在这里对从xml中读取的数据信息进行加工处理
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        // Each recognised child name copies the buffered text into the same-named MobileConfig
        // field as a raw string and clears the buffer; unknown names are ignored.
        if (flag) {
            if (mCfg != null && "factory".equals(localName)) {
                mCfg.setFactory(temp);
                temp = "";
            } else if (mCfg != null && "MinAmplitude".equals(localName)) {
                mCfg.setMinAmplitude(temp);
                temp = "";
            } else if (mCfg != null && "PCMBuffer".equals(localName)) {
                mCfg.setPCMBuffer(temp);
                temp = "";
            } else if (mCfg != null && "SampleRate".equals(localName)) {
                mCfg.setSampleRate(temp);
                temp = "";
            } else if (mCfg != null && "ResponseDelayFir".equals(localName)) {
                mCfg.setResponseDelayFir(temp);
                temp = "";
            } else if (mCfg != null && "Timeout".equals(localName)) {
                mCfg.setTimeout(temp);
                temp = "";
            } else if (mCfg != null && "PlayDelay".equals(localName)) {
                mCfg.setPlayDelay(temp);
                temp = "";
            } else if (mCfg != null && "InitTrackArgs".equals(localName)) {
                mCfg.setInitTrackArgs(temp);
                temp = "";
            } else if (mCfg != null && "_support_3675_only".equals(localName)) {
                mCfg.set_support_3675_only(temp);
                temp = "";
            } else if (mCfg != null && "MaxAmplitude".equals(localName)) {
                mCfg.setMaxAmplitude(temp);
                temp = "";
            } else if (mCfg != null && "ResponseDelay".equals(localName)) {
                mCfg.setResponseDelay(temp);
                temp = "";
            } else if (mCfg != null && "ResponsePreLength".equals(localName)) {
                mCfg.setResponsePreLength(temp);
                temp = "";
            } else if (mCfg != null && "PreLength".equals(localName)) {
                mCfg.setPreLength(temp);
                temp = "";
            } else if (mCfg != null && "EndLength".equals(localName)) {
                mCfg.setEndLength(temp);
                temp = "";
            } else if (mCfg != null && "deviceType".equals(localName)) {
                mCfg.setDeviceType(temp);
                temp = "";
            } else if (mCfg != null && "mobile".equals(localName)) {
                // 到达mobile节点结束时
                flag = false;
                // The entry is added only when its mobile element ends, so a config reaches the
                // list only after all its children have been read.
                configList.add(mCfg);
            }
        }
        if (flagVer) {
            // The version value comes from the attribute read in startElement; the element's text
            // is not used.
            if ("version".equals(localName)) {
                flagVer = false;
            }
        }
        if (flagImmediate) {
            if ("immediate".equals(localName)) {
                // immediate is stored on the current config whether or not it appears inside a
                // mobile entry; if no entry has matched yet, the text is discarded.
                if (mCfg != null) {
                    mCfg.setImmediate(temp);
                }
                temp = "";
                flagImmediate = false;
            }
        }
    }

    public List<MobileConfig> getConfigList() {
        return configList;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the last matched config, or null when no entry matched this device.
     */
    public MobileConfig getmCfg() {
        return mCfg;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    // 在这里对从xml中读取的数据信息进行加工处理
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        temp = "";

        // Build.MODEL is compared exactly and case-sensitively. A mobile element without a model
        // attribute never matches, because equals(null) is false.
        String model = Build.MODEL;
        if ("mobile".equals(localName)
                && model.equals(attributes.getValue("model"))) {
            mCfg = new MobileConfig();
            mCfg.setModel(attributes.getValue("model"));
            flag = true;
        }

        if ("version".equals(localName)) {
            version = attributes.getValue("version");
            flagVer = true;
        }

        if ("immediate".equals(localName)) {
            flagImmediate = true;
        }

    }

}
