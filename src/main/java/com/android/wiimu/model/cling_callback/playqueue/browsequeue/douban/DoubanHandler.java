/*
 * Parses a queue-browse XML response with SAX and fills one SourceItemDouban, one element's text
 * per field. startElement records the tag just opened. characters appends text to a shared buffer
 * while that tag is a known field name. endElement copies the trimmed buffer into the matching
 * field and starts a new buffer. Each callback first passes the event to
 * SimpleTotalQueueParseHandler, and the qName and sb fields carry state from one callback to the
 * next, so the handler depends on the normal SAX order of start tag, text, end tag.
 */
package com.android.wiimu.model.cling_callback.playqueue.browsequeue.douban;

import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SimpleTotalQueueParseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Seven tags (Name, Source, SearchUrl, Quality, UpdateTime, LastPlayIndex, TrackNumber) are
 * assigned on sourceItem without a cast. Every other recognized tag is written only through a
 * guarded cast to SourceItemDouban.
 */
public class DoubanHandler extends SimpleTotalQueueParseHandler {
    /**
     * Name of the most recently started element. It is set in startElement and never cleared in
     * this class, so text that arrives after an element closes is still counted as that element's
     * text until the next start tag.
     */
    String qName = null;
    /**
     * Text collected for the current field. It stays null until the first recognized element
     * delivers text. After each recognized end tag it is replaced by a new empty buffer, never set
     * back to null, and endElement's null checks depend on that difference.
     */
    StringBuffer sb = null;

    /**
     * Passes the queue name to the parent, then replaces sourceItem with a SourceItemDouban; the
     * instanceof checks in endElement need that type before they will write the Douban-only
     * fields.
     */
    public DoubanHandler(String queueName) {
        super(queueName);
        sourceItem = new SourceItemDouban();
    }

    /**
     * SAX may split one element's text across several calls, so each call appends to sb instead of
     * replacing it; the collected text is read only when the end tag arrives.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // The parent sees every chunk of text, including text under tags this class ignores.
        super.characters(ch, start, length);
        // Before the first start tag qName is still null, so no text is kept.
        if (null != qName) {
            String receivedString = new String(ch, start, length);

            // Every recognized tag takes the same step, making sure a buffer exists; the chain
            // only decides which tag names may add text, and unrecognized names leave through the
            // final return.
            if (qName.equals("Name")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Source")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("SearchUrl")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("PicUrl")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Quality")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("UpdateTime")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("LastPlayIndex")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("TrackNumber")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Login_username")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Login_password")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("AutoGenerate")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("StationLimit")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("MarkSearch")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("StationID")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Description")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Group_name")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Collected")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("MaxTrackNumber")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("CurrentPage")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("TotalPages")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Tracks")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("Icon")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("UserID")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("LikeNum")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("BannedNum")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("PlayedNum")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("ProStatus")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else if (qName.equals("ProExprieDate")) {
                if (null == sb) {
                    sb = new StringBuffer();
                }
            } else {
                // Text under any other tag, such as a wrapper element, is dropped and leaves sb
                // unchanged.
                return;
            }

            // qName still names the last opened tag after that tag closes, so whitespace between
            // elements can land here too. For example, after </Name> the newline and indent before
            // <Source> go into the fresh buffer, Source's text "X" follows them, and trim() in
            // endElement reduces the result back to "X".
            sb.append(receivedString);
        }
    }

    /**
     * Adds nothing to the parent's end-of-document handling; the fields filled during the parse
     * stay on sourceItem.
     */
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * The qualified-name parameter, here called name, picks the target field. The parent's
     * handling runs first, so it sees the end tag before the field is written.
     */
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);

        // A null name skips all field handling.
        if (null != name) {
            if (name.equals("Name")) {
                // If no recognized element has delivered text yet, sb is still null and the field
                // stays unset. An empty <Name/> as the very first field leaves Name untouched. The
                // same empty element later in the document sets Name to an empty string, because
                // sb is then a fresh empty buffer, or one holding only whitespace that trim
                // removes.
                if (null == sb) {
                    return;
                }

                // trim() removes both padding inside the element and any whitespace picked up
                // between tags.
                sourceItem.Name = sb.toString().trim();
                // A new buffer keeps this element's text from carrying over into the next field.
                sb = new StringBuffer();
            } else if (name.equals("Source")) {
                if (null == sb) {
                    return;
                }

                sourceItem.Source = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("SearchUrl")) {
                if (null == sb) {
                    return;
                }

                sourceItem.SearchUrl = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("PicUrl")) {
                if (null == sb) {
                    return;
                }
                // The guarded cast fills Douban-only fields only while sourceItem is the
                // SourceItemDouban made in the constructor. Otherwise the text is dropped, but the
                // buffer is still reset below.
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).PicUrl = sb.toString()
                            .trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Quality")) {
                if (null == sb) {
                    return;
                }

                sourceItem.Quality = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("UpdateTime")) {
                if (null == sb) {
                    return;
                }

                sourceItem.UpdateTime = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("LastPlayIndex")) {
                if (null == sb) {
                    return;
                }

                // Like every field here, the index is stored as the trimmed string; no number
                // parsing happens in this handler.
                sourceItem.LastPlayIndex = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("TrackNumber")) {
                if (null == sb) {
                    return;
                }

                sourceItem.TrackNumber = sb.toString().trim();
                sb = new StringBuffer();
            } else if (name.equals("Login_username")) {
                if (null == sb) {
                    return;
                }
                // The login values are copied as plain trimmed text, the same as every other
                // field.
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Login_username = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Login_password")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Login_password = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("AutoGenerate")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).AutoGenerate = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("StationLimit")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).StationLimit = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("MarkSearch")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).MarkSearch = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("StationID")) {
                if (null == sb) {
                    return;
                }
                // Repeated elements with the same tag overwrite the field, so the last occurrence
                // wins.
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).StationID = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Description")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Description = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Group_name")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Group_name = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Collected")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Collected = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("MaxTrackNumber")) {
                if (null == sb) {
                    return;
                }
                // Counts and page numbers such as this one stay strings; anything that needs them
                // as numbers has to convert them itself.
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).MaxTrackNumber = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("CurrentPage")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).CurrentPage = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("TotalPages")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).TotalPages = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Tracks")) {
                // If Tracks holds child elements, text inside them is not collected here, because
                // startElement moves qName to the child's name and characters drops text under
                // unrecognized tags.
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Tracks = sb.toString()
                            .trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("Icon")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).Icon = sb.toString()
                            .trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("UserID")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).UserID = sb.toString()
                            .trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("LikeNum")) {
                if (null == sb) {
                    return;
                }
                // LikeNum, BannedNum and PlayedNum follow the same pattern: read the buffer, trim,
                // write through the cast, reset.
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).LikeNum = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("BannedNum")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).BannedNum = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("PlayedNum")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).PlayedNum = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("ProStatus")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).ProStatus = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else if (name.equals("ProExprieDate")) {
                if (null == sb) {
                    return;
                }
                if (sourceItem instanceof SourceItemDouban) {
                    ((SourceItemDouban) sourceItem).ProExprieDate = sb
                            .toString().trim();
                }
                sb = new StringBuffer();
            } else {
                // End tags of unrecognized elements leave sb unchanged, so any text already in it
                // stays at the front of the next recognized field until trim removes leading
                // whitespace.
                return;
            }
        }
    }

    /**
     * The buffer is not cleared when a tag opens. Whatever was appended since the last recognized
     * end tag stays at the front of this element's text, and trim in endElement is what removes
     * such leading whitespace.
     */
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // The instance field takes the parameter of the same name, so characters and the next
        // endElement know which field the following text belongs to.
        this.qName = qName;
    }

}
