/*
 * Collects the device settings for the running model from a config XML, driven by SAX callbacks.
 * startElement opens a new MobileConfig only when a mobile element's model attribute equals
 * Build.MODEL. At each closing child tag, endElement passes the text gathered by characters to the
 * setter of that name, and closing the mobile element appends the config to the list. getConfig
 * thus returns the last matching entry, or null if none matched. The version attribute and the
 * immediate text are captured as well.
 */
package com.cylalix.audio.config.mobile;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler  extends DefaultHandler {
	
	private final static String TAG = "MobileCfgHandler";
	
	private MobileConfig config;
	private String version;
	private boolean inVersion = false;
	
	public String getVersion() {
		return version;
	}
	
	private String text="";
	private boolean inMobile = false;
	private boolean inImmediate = false;
	
	/**
	 * Grows on each matching mobile close and is never cleared, so a reused handler keeps earlier
	 * entries.
	 */
	private List configs = new ArrayList();
	
	public MobileConfig getConfig() {
		return config;
	}
	
	public List getConfigs() {
		return configs;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is kept only once a matching config exists. startElement clears it, so each end tag
		// sees only the characters after the latest start tag.
		if (config != null) {
			text = text + new String(ch, start, length);
		}
	}

	public void endDocument() {
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		// Child tags outside a matching mobile element are ignored, and a repeated tag overwrites
		// the earlier value.
		if(inMobile) {
		if(config!=null&&"factory".equals(localName)) {
			config.setFactory(text);text = "";
		} else if(config!=null&&"MinAmplitude".equals(localName)) {
			config.setMinAmplitude(text);text = "";
		} else if(config!=null&&"PCMBuffer".equals(localName)) {
			config.setPCMBuffer(text);text = "";
		} else if(config!=null&&"SampleRate".equals(localName)) {
			config.setSampleRate(text);text = "";
		} else if(config!=null&&"ResponseDelayFir".equals(localName)) {
			config.setResponseDelayFir(text);text = "";
		} else if(config!=null&&"Timeout".equals(localName)) {
			config.setTimeout(text);text = "";
		} else if(config!=null&&"PlayDelay".equals(localName)) {
			config.setPlayDelay(text);text = "";
		} else if(config!=null&&"InitTrackArgs".equals(localName)) {
			config.setInitTrackArgs(text);text = "";
		} else if(config!=null&&"_support_3675_only".equals(localName)) {
			config.set_support_3675_only(text);text = "";
		} else if(config!=null&&"MaxAmplitude".equals(localName)) {
			config.setMaxAmplitude(text);text = "";
		} else if(config!=null&&"ResponseDelay".equals(localName)) {
			config.setResponseDelay(text);text = "";
		} else if(config!=null&&"ResponsePreLength".equals(localName)) {
			config.setResponsePreLength(text);text = "";
		} else if(config!=null&&"PreLength".equals(localName)) {
			config.setPreLength(text);text = "";
		} else if(config!=null&&"EndLength".equals(localName)) {
			config.setEndLength(text);text = "";
		} else if(config!=null&&"deviceType".equals(localName)) {
			config.setDeviceType(text);text = "";
		}
			if (config != null && "mobile".equals(localName)) {
				inMobile = false;
				configs.add(config);
			}
		}
		if(inVersion&&"version".equals(localName)) {
			inVersion = false;
		}
		
		// Handled even outside a mobile element, and applied to the most recent matching config if
		// there is one.
		if(inImmediate&&"immediate".equals(localName)) {
			if (config != null) {
				config.setImmediate(text);
			}
			text = "";
			inImmediate = false;
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		text = "";
		
		String curModel = Build.MODEL;
		// A later matching entry replaces config, and a missing model attribute never matches.
		if ("mobile".equals(localName)&& curModel.equals(attributes.getValue("model"))) {
			config = new MobileConfig();
			config.setModel(attributes.getValue("model"));
			inMobile = true;
		}
		
		if("version".equals(localName)) {
			this.version = attributes.getValue("version");
			inVersion = true;
		}
		
		if ("immediate".equals(localName)) {
			inImmediate = true;
		}
	}
}
