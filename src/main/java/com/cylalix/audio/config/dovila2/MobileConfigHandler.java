/*
 * SAX handler that reads a device-config XML stream and keeps only the <mobile> elements whose
 * model attribute equals Build.MODEL, copying each child element's text into a MobileConfig.
 * startElement clears the text buffer and opens a block when the model matches. characters appends
 * text to the buffer. endElement passes the buffered text to the setter chosen by the closing
 * tag's name. After a parse, getConfig holds the last matching entry, getConfigList holds each
 * matching entry in document order, and getVersion holds the version attribute.
 */
package com.cylalix.audio.config.dovila2;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobileConfigHandler extends DefaultHandler{
	/**
	 * Most recent matching entry. It stays null until a matching <mobile> start tag, and it stays
	 * set after that block's end tag, so later <immediate> text is still applied to it.
	 */
	private MobileConfig config;
	private boolean inMobileBlock = false;
	private boolean inVersionBlock = false;
	private boolean inImmediateBlock = false;
	/**
	 * One MobileConfig per matching <mobile> element, appended when its end tag arrives. A matched
	 * block whose end tag never comes is not added.
	 */
	private List configs = new ArrayList();
	
	/**
	 * Text seen since the last start tag. startElement clears it, so at the end tag of a leaf
	 * element it holds exactly that element's text.
	 */
	private String currentText = "";
	private String version;
	private String modelName;
	private static final String TAG = "MobileCfgHandler";
	
	public String getVersion(){
		return version;
	}
	
	public MobileConfig getConfig(){
		return config;
	}
	
	public List getConfigList(){
		return configs;
	}
	
    public void characters(char[] ch,int start, int length)
    throws SAXException
    {
        super.characters(ch,start,length);
        
        // Text is buffered only once a matching <mobile> has been seen, so content before the
        // first match is dropped. SAX may split one text node over several calls, which is why the
        // text is appended rather than assigned.
        if (config != null)
    		currentText = currentText + new String(ch,start,length);
    	
    }
    
    public void endDocument()
    {
       
    }
    
    public void endElement(String uri, String localName, String name)
    throws SAXException
    {
        super.endElement(uri,localName,name);
        
    	// Field tags are mapped only inside a matching <mobile> block. An unrecognised tag leaves
    	// currentText as it is, and the next start tag clears it anyway.
    	if (inMobileBlock == true){
            if (config != null && "factory".equals(localName)){
            	config.setFactory(currentText);
            	currentText = "";
            }
	    	else if (config != null && "MinAmplitude".equals(localName)){
	    		config.setMinAmplitude(currentText);
	    		currentText = "";
	    	}else if (config != null && "PCMBuffer".equals(localName)){
	    		config.setPCMBuffer(currentText);
	    		currentText = "";
	    	}else if (config != null && "SampleRate".equals(localName)){
	    		config.setSampleRate(currentText);
	    		currentText = "";
	    	}else if (config != null && "ResponseDelayFir".equals(localName)){
	    		config.setResponseDelayFir(currentText);
	    		currentText = "";
	    	}else if (config != null && "Timeout".equals(localName)){
	    		config.setTimeout(currentText);
	    		currentText = "";
	    	}else if (config != null && "PlayDelay".equals(localName)){
	    		config.setPlayDelay(currentText);
	    		currentText = "";
	    	}else if (config != null && "InitTrackArgs".equals(localName)){
	    		config.setInitTrackArgs(currentText);
	    		currentText = "";
	    	}else if (config != null && "_support_3675_only".equals(localName)){
	    		config.set_support_3675_only(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "MaxAmplitude".equals(localName)){
	    		config.setMaxAmplitude(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "ResponseDelay".equals(localName)){
	    		config.setResponseDelay(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "ResponsePreLength".equals(localName)){
	    		config.setResponsePreLength(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "PreLength".equals(localName)){
	    		config.setPreLength(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "EndLength".equals(localName)){
	    		config.setEndLength(currentText);
	    		currentText = "";
	    	}
	    	else if (config != null && "deviceType".equals(localName)){
	    		config.setDeviceType(currentText);
	    		currentText = "";
	    	}
	    	// Closing the block stores the config. With two matching <mobile> elements, both go
	    	// into the list while config keeps the second.
	    	if (config != null && "mobile".equals(localName)){
	    		inMobileBlock = false;   	
	    		configs.add(config);
	    	}
	    }
    	
    	if (inVersionBlock == true){
    		if ("version".equals(localName)){
    			inVersionBlock = false;
    		}
    	}
    	// <immediate> is handled outside the mobile block, so its text goes onto whichever config
    	// matched last. If nothing has matched yet, the text is discarded.
    	if (inImmediateBlock == true){
    		if ("immediate".equals(localName)){
    			if (config != null)
    				config.setImmediate(currentText);
    			currentText = "";
    			inImmediateBlock = false;
    		}
    	}
    }
    
    public void startDocument()
    throws SAXException
    {
        super.startDocument();
    }
    
    public void startElement(String uri, String localName, String name,
        Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        currentText = "";
        String modelName = Build.MODEL;
        
        // The model comparison is exact and case-sensitive. A <mobile> element without a model
        // attribute never matches, because getValue returns null and equals(null) is false.
        if ("mobile".equals(localName) && modelName.equals(attributes.getValue("model"))){
	    	config = new MobileConfig();
	    	config.setModel(attributes.getValue("model"));
	    	inMobileBlock = true;
        }
        // The version comes from an attribute, not from element text, and a later <version> tag
        // overwrites an earlier one.
        if ("version".equals(localName)){
	    	version = attributes.getValue("version");
	    	inVersionBlock = true;
        }
        if ("immediate".equals(localName)){
        	inImmediateBlock = true;
        }
       
    }
}
