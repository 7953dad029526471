/*
 * Turns total-queue XML into a PlayQueueItem whose infoMap holds one ListInfoItem per list, keyed
 * by list name. convert2TotalQueue is synchronized, renames numbered List tags to ListRoot and
 * runs SAX with a new TotalQueueXmlHandler. The handler creates objects from text under container
 * tags and takes the current list name from the first Name after CurrentPlayList. It files each
 * ListInfoItem into infoMap when its ListRoot closes.
 */
package com.android.wiimu.model.cling_callback.playqueue.xml;

import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;
import com.android.wiimu.model.cling_callback.playqueue.PlayQueueItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTotalQueue {

	public synchronized static PlayQueueItem convert2TotalQueue(String xmlStr) {
		// For example, "<List2>" becomes "<ListRoot>".
		xmlStr = xmlStr.replaceAll("<List[0-9]+>", "<ListRoot>").replaceAll("</List[0-9]+>", "</ListRoot>");
		InputStream in;
		try {
			in = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			TotalQueueXmlHandler handler = new TotalQueueXmlHandler();
			parser.parse(in, handler);
			in.close();
			return handler.getPlayQueuItem();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static class TotalQueueXmlHandler extends DefaultHandler {

		String label = null;
		PlayQueueItem playQueuItem = null;
		/**
		 * -1 before CurrentPlayList, 0 while its Name is expected and 1 afterwards; any other Name
		 * goes to the current ListInfoItem.
		 */
		int parsedNameCount = -1;
		ListInfoItem listInfoItem = null;

		final String ListRoot = "ListRoot";
		final String ListRootStart = "<" + ListRoot + ">";
		final String ListRootEnd = "</" + ListRoot + ">";

		// External entities resolve to nothing.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (label != null) {
				String info = new String(ch, start, length).trim();
				if (label.equals("PlayQueue")) {
					playQueuItem = new PlayQueueItem();
				} else if (label.equals("TotalQueue")) {
					// Parsed with no fallback: a non-numeric or empty value throws
					// NumberFormatException, which ends the parse and makes convert2TotalQueue
					// return null.
					playQueuItem.TotalQueue = Integer.parseInt(info);
				} else if (label.equals("CurrentPlayList")) {
					parsedNameCount = 0;
				} else if (label.equals("Name")) {
					if (parsedNameCount == 0) {
						playQueuItem.CurrentPlayListName = info;
						parsedNameCount++;
					} else {
						// Null before the first ListRoot, so such a Name is dropped.
						if (listInfoItem != null)
							listInfoItem.Name = info;
					}
				} else if (label.equals("ListRoot")) {
					// Text under each ListRoot starts a new item; the previous item was already
					// stored when its ListRoot closed.
					listInfoItem = new ListInfoItem();
				} else if (label.equals("ListInfo")) {

				} else if (label.equals("Source")) {
					listInfoItem.Source = info;
				} else if (label.equals("SearchUrl")) {
					listInfoItem.SearchUrl = info;
				} else if (label.equals("Quality")) {
					listInfoItem.Quality = Integer.parseInt(info);
				} else if (label.equals("UpdateTime")) {
					listInfoItem.UpdateTime = Long.parseLong(info);
				} else if (label.equals("LastPlayIndex")) {
					listInfoItem.LastPlayIndex = Integer.parseInt(info);
				} else if (label.equals("TrackNumber")) {
					listInfoItem.TrackNumber = Integer.parseInt(info);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			label = qName;
			if (label.equals("ListRoot")) {
				// The key is the list's Name, so Name must be parsed before ListRoot closes.
				playQueuItem.infoMap.put(listInfoItem.Name, listInfoItem);
			}
			label = null;
		}

		public PlayQueueItem getPlayQueuItem() {
			return playQueuItem;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			label = qName;
		}
	}
}
