/*
 * Reads an XML document through SAX callbacks and collects the audio settings whose mobile
 * element's model attribute equals this device's Build.MODEL. startElement resets the shared text
 * buffer, opens a MobileConfig for a matching mobile element and records the version attribute.
 * characters appends text only once a config exists. endElement copies that text into the matching
 * setter and appends the config to the list when its mobile element closes.
 */
package com.cylalix.audio.config.dovila3;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler {

	private static final String TAG = "MobileCfgHandler";

	/**
	 * Most recently matched config; it stays set after its block closes, so getConfig returns the
	 * last match, or null if no element matched.
	 */
	private MobileConfig config;

	/**
	 * Gets one entry per closed matching mobile element, so several elements for the same model
	 * give several entries.
	 */
	private List configs;

	private boolean inMobileBlock;

	private boolean inVersionBlock;

	private String version;

	/**
	 * Text of the current element; startElement clears it, so it holds only what follows the
	 * latest opening tag.
	 */
	private String text = "";

	private boolean inImmediateBlock;

	public MobileConfigHandler() {
		super();
		configs = new ArrayList();
		inMobileBlock = false;
		inVersionBlock = false;
		inImmediateBlock = false;
	}

	public String getVersion() {
		return version;
	}

	public MobileConfig getConfig() {
		return this.config;
	}

	public List getConfigs() {
		return this.configs;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text seen before the first matching mobile element is dropped; appending handles SAX
		// delivering one element's text across several calls.
		if (config != null) {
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
		if (inMobileBlock) {
			// only a stored field value clears the collected text
			boolean stored = true;
			if (config != null && "factory".equals(localName)) {
				config.setFactory(text);
			} else if (config != null && "MinAmplitude".equals(localName)) {
				config.setMinAmplitude(text);
			} else if (config != null && "PCMBuffer".equals(localName)) {
				config.setPCMBuffer(text);
			} else if (config != null && "SampleRate".equals(localName)) {
				config.setSampleRate(text);
			} else if (config != null && "ResponseDelayFir".equals(localName)) {
				config.setResponseDelayFir(text);
			} else if (config != null && "Timeout".equals(localName)) {
				config.setTimeout(text);
			} else if (config != null && "PlayDelay".equals(localName)) {
				config.setPlayDelay(text);
			} else if (config != null && "InitTrackArgs".equals(localName)) {
				config.setInitTrackArgs(text);
			} else if (config != null
					&& "_support_3675_only".equals(localName)) {
				config.set_support_3675_only(text);
			} else if (config != null && "MaxAmplitude".equals(localName)) {
				config.setMaxAmplitude(text);
			} else if (config != null && "ResponseDelay".equals(localName)) {
				config.setResponseDelay(text);
			} else if (config != null && "ResponsePreLength".equals(localName)) {
				config.setResponsePreLength(text);
			} else if (config != null && "PreLength".equals(localName)) {
				config.setPreLength(text);
			} else if (config != null && "EndLength".equals(localName)) {
				config.setEndLength(text);
			} else if (config != null && "deviceType".equals(localName)) {
				config.setDeviceType(text);
			} else {
				stored = false;
				// Closing the mobile element ends the block, and the filled config is added to the
				// list.
				if (config != null && "mobile".equals(localName)) {
					inMobileBlock = false;
					configs.add(config);
				}
			}
			if (stored) {
				text = "";
			}
		}

		if (inVersionBlock && "version".equals(localName)) {
			inVersionBlock = false;
		}
		// Checked outside the mobile block, so an immediate element after the block still writes
		// into the last matched config if one exists.
		if (inImmediateBlock && "immediate".equals(localName)) {
			if (config != null) {
				config.setImmediate(text);
			}
			text = "";
			inImmediateBlock = false;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		String model;
		super.startElement(uri, localName, qName, attributes);
		text = "";
		// Compared exactly and case-sensitively with the element's model attribute; a missing
		// attribute never matches.
		model = Build.MODEL;
		if ("mobile".equals(localName)
				&& model.equals(attributes.getValue("model"))) {
			this.config = new MobileConfig();
			this.config.setModel(attributes.getValue("model"));
			inMobileBlock = true;
		}

		// Reads the version from the element's own attribute, not from its text.
		if ("version".equals(localName)) {
			this.version = attributes.getValue("version");
			this.inVersionBlock = true;
		}
		if ("immediate".equals(localName)) {
			this.inImmediateBlock = true;
		}
	}
}
