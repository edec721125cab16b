/*
 * Builds the Bluetooth configuration list for the current device model, preferring a serialized
 * cache kept by ConfigUtils. When no cache exists, getBtConfig reads every asset file under
 * btConfig. loadSingleFile parses each file into beans, keeping only mobile entries whose model
 * attribute matches Build.MODEL ignoring case. getCurrentModelList filters that list again and
 * writes a non-empty result back to the cache, so later calls skip parsing.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.manage.util.IOUtils;
import com.cylalix.bluetooth.util.ConfigUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * xml工具
 * 
 */
public class XmlUtil {

	public static final String TAG = "XmlUtil";
	private static String XMLCONFIGS = "btConfig/default.xml";

	private static String XMLDIR = "btConfig";

	/**
	 * 获取蓝牙配置文件中所有的信息
	 */
	public static List<BtConfigBean> getBtConfig(Context context) {
		Log.d(TAG, "开始解析btConfig");
		ArrayList<BtConfigBean> list = new ArrayList<BtConfigBean>();
		try {
			AssetManager assets = context.getAssets();
			// The asset list gives names relative to the folder, so the folder path is prefixed
			// when each file is loaded.
			String[] list2 = assets.list(XMLDIR);
			if (list2 != null && list2.length > 0) {
				for (int i = 0; i < list2.length; i++) {
					Log.d(TAG, "加载文件:" + list2[i]);
					// Every file appends to the same list. A file that fails to parse is handled
					// inside loadSingleFile, and the remaining files still load.
					loadSingleFile(context, list, XMLDIR+"/"+list2[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the first text child with every space character removed, so "hands free" becomes
	 * "handsfree". Tabs and newlines are kept. An element with no text child gives null.
	 */
	private static String getChildValue(Node node){
		NodeList childNodes = node.getChildNodes();
		if (childNodes != null) {
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node item = childNodes.item(i);
				if ("#text".equals(item.getNodeName())){
					String nodeValue = item.getNodeValue();
					nodeValue = nodeValue.replace(" ", "");
					return nodeValue;
				}
			}
		}
		return null;
	}
	
	public static List<BtConfigBean> getCurrentModelList(Context context) {
		Object model = ConfigUtils.readConfig(context, ConfigUtils.MOBILECONFIGS);
		if (model != null) {
			// The cached list is returned as stored, without checking Build.MODEL again.
			List<BtConfigBean> result = (List<BtConfigBean>) model;
			Log.d(TAG, "已从本地库读取参数配置列表");
			return result;
		} else {
			Log.d(TAG, "从sdk配置文件加载配置参数列表");
		}
		List<BtConfigBean> list = getBtConfig(context);
		List<BtConfigBean> result = new ArrayList<BtConfigBean>();
		for (int i = 0; i < list.size(); i++) {
			BtConfigBean btConfigBean = list.get(i);
			// This match is case-sensitive, whereas loadSingleFile matched ignoring case. A bean
			// stored as "abc" is dropped here when Build.MODEL is "ABC".
			if (Build.MODEL.equals(btConfigBean.getModel())) {
				result.add(btConfigBean);
			}
		}
		// Empty results are not cached, so a model missing from the assets is parsed again on
		// every call. Caching also needs the private directory to exist.
		if (result.size() > 0 && ConfigUtils.isCheckedDir(context))
			ConfigUtils.cacheConfig(context, result, ConfigUtils.MOBILECONFIGS);
		return result;
	}
	
	private static void loadSingleFile(Context context,
			ArrayList<BtConfigBean> list, String fileName) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory
					.newDocumentBuilder();
			Document parse = builder
					.parse(IOUtils.getAssetsFileInputStream(
							context.getAssets(), fileName));
			Element documentElement = parse.getDocumentElement();
			NodeList childNodes = documentElement
					.getChildNodes();
			for (int j = 0; j < childNodes.getLength(); j++) {
				Node item = childNodes.item(j);
				String nodeName = item.getNodeName();
				// Only direct children of the root element named mobile are read. Whitespace text
				// nodes between elements are skipped here.
				if (nodeName == null || !nodeName.equals("mobile"))
					continue;
				NodeList mobileitem = item.getChildNodes();
				NamedNodeMap mobileAttr = item.getAttributes();
				// A mobile element without a model attribute, or with a different model, is
				// skipped.
				Node model = mobileAttr.getNamedItem("model");
				if (model != null) {
					if (!model.getNodeValue().equalsIgnoreCase(
							Build.MODEL))
						continue;
				} else {
					continue;
				}
				BtConfigBean bean = new BtConfigBean();
				bean.setModel(model.getNodeValue());
				// Child elements other than the three names are ignored. A repeated element
				// overwrites the earlier value, so the last one wins.
				for (int k = 0; k < mobileitem.getLength(); k++) {
					Node node = mobileitem.item(k);
					String name = node.getNodeName();
					if (name.equals("#text"))
						continue;
					if (name.equals("deviceType")) {
						bean.setDeviceType(getChildValue(node));
					} else if (name.equals("factory")) {
						bean.setFactory(getChildValue(node));
					} else if (name.equals("connType")) {
						bean.setConnType(getChildValue(node));
					}
				}
				// Each matching mobile element adds its own bean, so two entries for one model
				// give two beans.
				list.add(bean);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
