/*
 * SAX handler that collects the text of channel, test, v, gameName and serverId elements into a
 * WwsXMLData created at each wwsData start tag, and publishes that object at the matching end tag.
 * Because startDocument supplies an empty result, getWwsData returns non-null after a parse even
 * when there is no wwsData element; when there are several, the last one wins.
 */
package com.lanrotor.sdk.xmlutil;

import com.lanrotor.sdk.data.WwsXMLData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WwsXMLContentHandler extends DefaultHandler{

	private WwsXMLData wwsData = null;
	
	private WwsXMLData currentWwsData;
	
	private String tagName = null;

	private StringBuilder text = new StringBuilder();

	public WwsXMLData getWwsData() {
		return wwsData;
	}

	@Override
	public void startDocument() throws SAXException {
		if(wwsData == null)
			wwsData = new WwsXMLData();
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		// tagName is cleared at every end tag, so text between elements is not stored. The parser may
		// hand one element's text over in pieces, so the pieces are joined.
		if (tagName != null) {
			String data = text.append(ch, start, length).toString();
			// Each setter call receives all the text collected so far, so the last call holds the
			// whole value.
			if (tagName.equals("channel")) {
				currentWwsData.setChannel(data);
			} else if (tagName.equals("test")) {
				currentWwsData.setTest(data);
			} else if (tagName.equals("v")) {
				currentWwsData.setV(data);
			} else if (tagName.equals("gameName")) {
				currentWwsData.setGameName(data);
			} else if (tagName.equals("serverId")) {
				currentWwsData.setServerId(data);
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if(localName.equals("wwsData")){
			currentWwsData = new WwsXMLData();
		}
		tagName = localName;
		// Clearing the buffer here keeps one element's text from running into the next.
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("wwsData")) {//对应下面wwsData标签的结束标记
			wwsData = currentWwsData;
			currentWwsData = null;// 对象置为空
		}
		tagName = null;// 标签置为空
	}
	
}
