/*
 * Parses a settings XML document with SAX and keeps only the mobile entries whose model attribute
 * equals this device's Build.MODEL. startElement clears the shared text buffer and opens an entry.
 * characters fills that buffer once an entry exists. endElement copies the buffer into the
 * matching MobileConfig field and appends the entry to configs when its mobile tag closes. Callers
 * read the results after parsing.
 */
package com.cylalix.audio.config.dovila4;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	private static final String TAG = "MobileCfgHandler";
	/**
	 * Never reset to null, so it stays set after its mobile element closes, until another match
	 * replaces it.
	 */
	private MobileConfig config;
	private String version;
	/**
	 * Matched entries in document order; a model listed twice yields two entries.
	 */
	private List configs;
	private String text = "";
	private boolean inMobile = false;
	private boolean inVersion = false;
	private boolean inImmediate = false;
 public MobileConfigHandler() {
	super();
	configs = new ArrayList();
 }

@Override
public void characters(char[] ch, int start, int length)
		throws SAXException {
	super.characters(ch, start, length);
	// Before any match nothing is collected, so text outside a matched entry is dropped.
	if(config !=null)
	{
		// A parser may deliver one element's content in several chunks, so the chunks are joined
		// rather than assigned.
		text = text + new String(ch, start, length);
	}
}

@Override
public void endDocument() {
}

@Override
public void endElement(String uri, String localName, String qName)
		throws SAXException {
	super.endElement(uri, localName, qName);
	
	// Text is cleared at each element start and after it was stored in one of the config fields
	mobileFields:
	if (inMobile) {
		
		if (config != null && "factory".equals(localName)) {
			config.setFactory(text);
		}
		else if (config != null && "MinAmplitude".equals(localName)){
			config.setMinAmplitude(text);
		} 
		else if (config != null && "PCMBuffer".equals(localName)){
			config.setPCMBuffer(text);
		} 
		else if (config != null && "SampleRate".equals(localName)){
			config.setSampleRate(text);
		} 
		else if (config != null && "ResponseDelayFir".equals(localName)){
			config.setResponseDelayFir(text);
		} 
		else if (config != null && "Timeout".equals(localName)){
			config.setTimeout(text);
		} 
		else if (config != null && "PlayDelay".equals(localName)){
			config.setPlayDelay(text);
		} 
		else if (config != null && "InitTrackArgs".equals(localName)){
			config.setInitTrackArgs(text);
		} 
		else if (config != null && "_support_3675_only".equals(localName)){
			config.set_support_3675_only(text);
		} 
		else if (config != null && "MaxAmplitude".equals(localName)){
			config.setMaxAmplitude(text);
		} 
		else if (config != null && "ResponseDelay".equals(localName)){
			config.setResponseDelay(text);
		} 
		else if (config != null && "ResponsePreLength".equals(localName)){
			config.setResponsePreLength(text);
		} 
		else if (config != null && "PreLength".equals(localName)){
			config.setPreLength(text);
		} 
		else if (config != null && "EndLength".equals(localName)){
			config.setEndLength(text);
		} 
		else if (config != null && "deviceType".equals(localName)){
			config.setDeviceType(text);
		} 
		else {
			// Unlisted names, including mobile itself, skip the reset below; only the closing
			// mobile tag ends the entry and appends it.
			if (config != null && "mobile".equals(localName)) {
				inMobile = false;
				configs.add(config);
			}
			break mobileFields;
		}
		
		text = "";
	}
	// Only the flag is cleared; the version comes from the start tag's attribute, not from element
	// text.
	if (inVersion && "version".equals(localName)) {
		inVersion = false;
	}
	
	if (inImmediate && "immediate".equals(localName)) {
		// Handled outside the mobile check, so the value goes to the most recent matched entry,
		// even one already in configs, which is the same object.
		if (config != null) {
			config.setImmediate(text);
		}
		text = "";
		inImmediate = false;
	}
	
}

@Override
public void startDocument() throws SAXException {
	super.startDocument();
	
}

@Override
public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
	super.startElement(uri, localName, qName, attributes);
	// The buffer at an end tag therefore holds only text after the last start tag, which is a leaf
	// element's content.
	text = "";
	
	
	String model = Build.MODEL;
	
	// Only the entry matching this device's model is collected
	if ("mobile".equals(localName)
			&& model.equals(attributes.getValue("model"))) {
		config = new MobileConfig();
		config.setModel(attributes.getValue("model"));
		inMobile = true;
	}
	
	if ("version".equals(localName)) {
		version = attributes.getValue("version");
		inVersion = true;
	}
	if ("immediate".equals(localName)) {
		inImmediate = true;
	}
	
}

public String getVersion() {
	return version;
}
public MobileConfig getConfig() {
	return config;
}
public List getConfigs() {
	return configs;
}
}
