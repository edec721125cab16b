/*
 * Collects MobileConfig entries from SAX events, keeping only mobile elements whose model
 * attribute equals this phone's Build.MODEL. Text is gathered per element and passed to the
 * matching setter when a known child element ends. Each matched mobile entry is added to a list
 * when it closes, and the last match stays available through getConfig. It also records the
 * version attribute of any version element and copies immediate text into the current entry; the
 * list and current entry are never reset, so each parse needs a new handler.
 */
package com.cylalix.audio.config.D;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {
	private static final String TAG = "MobileCfgHandler";
	/**
	 * Text buffered for the element now open; startElement clears it and characters appends to it.
	 */
	private String text = "";
	private MobileConfig currentConfig;
	private String version;
	private String lastText;
	private boolean inMobileElement = false;
	private boolean inVersionElement = false;
	private boolean inImmediateElement = false;
	/**
	 * Every matched entry in document order; it stays empty if no model matches.
	 */
	private List configs = new ArrayList();

	public String getVersion() {
		return this.version;
	}

	public MobileConfig getConfig() {
		return this.currentConfig;
	}
	
	public List getAllConfigs(){
		return this.configs;
	}
		
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text is kept only once a matching mobile element has been seen, and character data
		// before that is dropped. Chunks are appended because SAX may split one text node across
		// several calls.
		if (this.currentConfig != null) {
			this.lastText = new String(ch, start, length);
			this.text = this.text + this.lastText;
		}
	}

	public void endDocument() {
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		// Field names are mapped only inside a matched mobile element; the currentConfig checks
		// always hold there, since the flag is set together with a new config and currentConfig is
		// never reset to null.
		if (this.inMobileElement) {
			boolean fieldMatched = true;
			if ((this.currentConfig != null) && ("factory".equals(localName))) {
				this.currentConfig.setFactory(this.text);
			} else if ((this.currentConfig != null) && ("MinAmplitude".equals(localName))) {
				this.currentConfig.setMinAmplitude(this.text);
			} else if ((this.currentConfig != null) && ("PCMBuffer".equals(localName))) {
				this.currentConfig.setPCMBuffer(this.text);
			} else if ((this.currentConfig != null) && ("SampleRate".equals(localName))) {
				this.currentConfig.setSampleRate(this.text);
			} else if ((this.currentConfig != null) && ("ResponseDelayFir".equals(localName))) {
				this.currentConfig.setResponseDelayFir(this.text);
			} else if ((this.currentConfig != null) && ("Timeout".equals(localName))) {
				this.currentConfig.setTimeout(this.text);
			} else if ((this.currentConfig != null) && ("PlayDelay".equals(localName))) {
				this.currentConfig.setPlayDelay(this.text);
			} else if ((this.currentConfig != null) && ("InitTrackArgs".equals(localName))) {
				this.currentConfig.setInitTrackArgs(this.text);
			} else if ((this.currentConfig != null) && ("_support_3675_only".equals(localName))) {
				this.currentConfig.set_support_3675_only(this.text);
			} else if ((this.currentConfig != null) && ("MaxAmplitude".equals(localName))) {
				this.currentConfig.setMaxAmplitude(this.text);
			} else if ((this.currentConfig != null) && ("ResponseDelay".equals(localName))) {
				this.currentConfig.setResponseDelay(this.text);
			} else if ((this.currentConfig != null) && ("ResponsePreLength".equals(localName))) {
				this.currentConfig.setResponsePreLength(this.text);
			} else if ((this.currentConfig != null) && ("PreLength".equals(localName))) {
				this.currentConfig.setPreLength(this.text);
			} else if ((this.currentConfig != null) && ("EndLength".equals(localName))) {
				this.currentConfig.setEndLength(this.text);
			} else if ((this.currentConfig != null) && ("deviceType".equals(localName))) {
				System.out.println(this.text);
				this.currentConfig.setDeviceType(this.text);
			} else {
				// 只有已识别的字段才清空文本
				fieldMatched = false;
				// Closing the matched mobile element ends field mapping and stores the entry; a
				// later matching entry creates a new object and becomes getConfig's result.
				if ((this.currentConfig != null) && ("mobile".equals(localName))) {
					this.inMobileElement = false;
					this.configs.add(this.currentConfig);
				}
			}

			if (fieldMatched) {
				this.text = "";
			}
		}

		if (this.inVersionElement) {
			if ("version".equals(localName)) {
				this.inVersionElement = false;
			}
		}

		// immediate is handled whether or not it sits inside a mobile element. It falls to the
		// unmatched branch above, keeps its text, and is stored here into the latest matched
		// entry, if there is one.
		if (this.inImmediateElement) {
			if ("immediate".equals(localName)) {
				if (this.currentConfig != null) {
					this.currentConfig.setImmediate(this.text);
				}
				this.text = "";
				this.inImmediateElement = false;
			}
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(namespaceURI, localName, qName, attributes);
		this.text = "";
		String phoneModel = Build.MODEL;
		// Matching is exact and case-sensitive, and a missing model attribute never matches,
		// because equals is then given null.
		if (("mobile".equals(localName)) && (phoneModel.equals(attributes.getValue("model")))) {
			this.inMobileElement = true;
			this.currentConfig = new MobileConfig();
			this.currentConfig.setModel(attributes.getValue("model"));
			System.out.println("SAX PARSE ");
		}
		
		if ("version".equals(localName)) {
			// The version comes from the attribute, not the element text; inVersionElement only
			// tracks being inside the element.
			this.version = attributes.getValue("version");
			this.inVersionElement = true;
		}

		if ("immediate".equals(localName)) {
			this.inImmediateElement = true;
		}
	}
}
