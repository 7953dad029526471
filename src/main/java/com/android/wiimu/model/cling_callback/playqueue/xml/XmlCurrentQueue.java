/*
 * Turns a play-queue XML string into a CurrentQueueItem that holds one list's ListInfoItem and its
 * tracks as AlbumInfo objects. convert2CurrentQueue renames each numbered Track element to
 * TrackRoot so that every track matches one name. It then runs a SAX parser with a fresh
 * CurrentQueueXmlHandler. The handler builds objects in document order: text under PlayList
 * creates the result, the ListName close creates the ListInfoItem, text under Tracks creates the
 * track list, and the Metadata and TrackRoot closes decode and add each track. Any exception
 * yields null.
 */
package com.android.wiimu.model.cling_callback.playqueue.xml;

import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.cling_callback.playqueue.AlbumInfoXmlParse;
import com.android.wiimu.model.cling_callback.playqueue.CurrentQueueItem;
import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlCurrentQueue {

	public static CurrentQueueItem convert2CurrentQueue(String xmlStr) {
		// Only bare tags without attributes match, so "<Track3>x</Track3>" becomes
		// "<TrackRoot>x</TrackRoot>".
		xmlStr = xmlStr.replaceAll("<Track[0-9]+>", "<TrackRoot>").replaceAll("</Track[0-9]+>", "</TrackRoot>");
		InputStream in;
		try {
			in = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			CurrentQueueXmlHandler handler = new CurrentQueueXmlHandler();
			parser.parse(in, handler);
			in.close();
			// Null when no text event came under PlayList, because only that text creates the
			// CurrentQueueItem.
			return handler.getCurrentQueueItem();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on encoding, parser setup, parse or handler errors; a partly built item is
		// discarded.
		return null;
	}

	/**
	 * State is carried between callbacks through label, which keeps the open element's name;
	 * endElement sets it to the closing element and then clears it.
	 */
	static class CurrentQueueXmlHandler extends DefaultHandler {

		String label = null;
		/**
		 * Collects ListName text across several characters calls, since a parser may split one
		 * text node; it is created when PlayList text is seen.
		 */
		StringBuffer listnameBuf = null;

		/**
		 * Created only when ListName closes, so SourceName, SearchUrl and the numeric fields must
		 * come after ListName.
		 */
		ListInfoItem listInfoItem = null;

		final String TrackRoot = "TrackRoot";
		final String TrackRootStart = "<" + TrackRoot + ">";
		final String TrackRootEnd = "</" + TrackRoot + ">";

		CurrentQueueItem curQueueItem = null;

		/**
		 * Set when Metadata closes and appended when its TrackRoot closes; it is not reset between
		 * tracks.
		 */
		AlbumInfo albumInfo = null;
		/**
		 * Per-track buffers, replaced on text under each TrackRoot so one track's URL and metadata
		 * do not carry into the next.
		 */
		StringBuffer metadataBuf = null;
		StringBuffer playURLBuf = null;

		// External entities resolve to nothing.
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// label is cleared when an element closes, so text between tags after a close is
			// ignored.
			if (label != null) {
				// Trimmed, so whitespace-only text becomes empty and the numeric fields then fall
				// back to 0.
				String info = new String(ch, start, length).trim();
				if (label.equals("PlayList")) {
					// Relies on text, including indentation whitespace, directly after the
					// PlayList start tag; without it no result is created.
					curQueueItem = new CurrentQueueItem();
					listnameBuf = new StringBuffer();
				} else if (label.equals("ListName")) {
					listnameBuf.append(info);
				} else if (label.equals("ListInfo")) {
				} else if (label.equals("SourceName")) {
					listInfoItem.Source = info;
				} else if (label.equals("SearchUrl")) {
					listInfoItem.SearchUrl = info;
				} else if (label.equals("TrackNumber")) {
					try {
						// "12" gives 12; empty or non-numeric text gives 0 through the catch.
						listInfoItem.TrackNumber = Integer.parseInt(info);
					} catch (Exception e) {
						listInfoItem.TrackNumber = 0;
					}
				} else if (label.equals("Quality")) {
					try {
						listInfoItem.Quality = Integer.parseInt(info);
					} catch (Exception e) {
						listInfoItem.Quality = 0;
					}
				} else if (label.equals("UpdateTime")) {
					try {
						listInfoItem.UpdateTime = Long.parseLong(info);
					} catch (Exception e) {
						listInfoItem.UpdateTime = 0;
					}
				} else if (label.equals("LastPlayIndex")) {
					try {
						listInfoItem.LastPlayIndex = Integer.parseInt(info);
					} catch (Exception e) {
						listInfoItem.LastPlayIndex = 0;
					}
				} else if (label.equals("Tracks")) {
					// The list must exist before the first TrackRoot close adds to it.
					curQueueItem.albumInfoList = new ArrayList<AlbumInfo>();
				} else if (label.equals("TrackRoot")) {
					metadataBuf = new StringBuffer();
					playURLBuf = new StringBuffer();
				} else if (label.equals("URL")) {
					playURLBuf.append(info);
				} else if (label.equals("Metadata")) {
					metadataBuf.append(info);
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// label takes the closing name for the checks below and is cleared afterwards, so
			// characters ignores text until the next start tag.
			super.endElement(uri, localName, qName);
			label = qName;
			if (label != null) {
				if (label.equals("ListName")) {
					listInfoItem = new ListInfoItem();
					// Built at close rather than on text so that it gets the whole buffered name.
					listInfoItem.Name = listnameBuf.toString();
				}
				if (label.equals("ListInfo")) {
					// This if is separate from the ListName check; it attaches the ListInfoItem
					// once its block closes.
					curQueueItem.listInfoItem = listInfoItem;
				} else if (label.equals("Metadata")) {
					try {
						// The text is decoded by XmlUtilPlayQueue.Decode before parsing; if either
						// step throws, the stack trace is printed and albumInfo keeps its earlier
						// value.
						albumInfo = AlbumInfoXmlParse.convert2AlbumInfo(XmlUtilPlayQueue.Decode(metadataBuf.toString()));
						// URL text is in playURLBuf only if the URL element came before Metadata
						// in the same track.
						albumInfo.playUri = playURLBuf.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (label.equals("TrackRoot")) {
					if (albumInfo != null) {
						curQueueItem.albumInfoList.add(albumInfo);
					}
				}
			}
			label = null;
		}

		public CurrentQueueItem getCurrentQueueItem() {
			return curQueueItem;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			label = qName;
		}
	}
}
