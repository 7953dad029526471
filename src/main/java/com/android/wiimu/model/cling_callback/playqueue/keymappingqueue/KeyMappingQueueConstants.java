/*
 * Builds and reads the XML for the key-mapping queue. The builders write a KeyList with ListName,
 * MaxNumber and one numbered Key1 to KeyN element per KeyItem, filled by getKeyItemXml. Reading
 * goes the other way: convertFromQueueContext renames the numbered Key tags to a plain Key and
 * passes the text to parse. parse's SAX handler then builds one KeyItem per Key element. All
 * members are static and the private constructor blocks instances.
 */
package com.android.wiimu.model.cling_callback.playqueue.keymappingqueue;

import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;
import com.zentalia.log.ZentaliaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeyMappingQueueConstants {
    public static final String ListName = "KeyMappingQueue";
    /**
     * Written as MaxNumber in every list these builders produce.
     */
    public static final int MaxMappingSize = 20;


    private KeyMappingQueueConstants(){

    }
    /**
     * 同步. 注意,传入的XML KEY 会有编号,我们要改成同一个
     */
    public static synchronized List<KeyItem> convertFromQueueContext(String xmlContext) throws IOException, ParserConfigurationException, SAXException {
        // Example: <Key3>...</Key3> becomes <Key>...</Key>, so the handler only needs one tag
        // name. Only one- or two-digit numbers match, so a <Key100> element and its children would
        // be skipped by the handler. Being static synchronized, calls run one at a time.
        String temp = xmlContext.replaceAll("<Key\\d{1,2}>","<Key>").replaceAll("</Key\\d{1,2}>","</Key>");

        ZentaliaLog.logInfo("UPNP-SEARCH","keymapping xmlContext: "+temp);
        return parse(temp);
    }

    /**
     * 清除所有MAPPING
     * @return 清除用的 XML
     */
    public static String getClearMappingQueueContext() {
        // A null list gives the header, ListName and MaxNumber with no Key elements.
        return getSetKeyMappingQueueContext(null);
    }

    public static String getSetKeyMappingQueueContext(List<KeyItem> lst) {
        String XmlContext = "";
        XmlContext += "<?xml version=\"1.0\"?>";
        XmlContext += "<KeyList> ";
        XmlContext += "<ListName>" + XmlUtilPlayQueue.Encode(ListName)
                + "</ListName>";
        XmlContext += "<MaxNumber>"+MaxMappingSize+"</MaxNumber> " ;
        if(lst != null) {
            for (int i = 0; i < lst.size(); i++) {
                // Numbering starts at 1 and follows list position. An item with a blank Name still
                // takes its number as an empty Key element.
                XmlContext += "<Key" + (i + 1) + ">" + lst.get(i).getKeyItemXml() + "</Key" + (i + 1) + ">";
            }
        }

        XmlContext += "</KeyList>";

        return XmlContext;
    }

    public static String getSetKeyMappingQueueContextNoHint(List<KeyItem> lst) {
        String XmlContext = "";
        XmlContext += "<?xml version=\"1.0\"?>";
        XmlContext += "<KeyList> ";
        XmlContext += "<ListName>" + XmlUtilPlayQueue.Encode(ListName)
                + "</ListName>";
        // The only difference from getSetKeyMappingQueueContext is this ActionFlag element with
        // value 1 after ListName.
        XmlContext += "<ActionFlag>1</ActionFlag>";
        XmlContext += "<MaxNumber>"+MaxMappingSize+"</MaxNumber> " ;
        if(lst != null) {
            for (int i = 0; i < lst.size(); i++) {
                XmlContext += "<Key" + (i + 1) + ">" + lst.get(i).getKeyItemXml() + "</Key" + (i + 1) + ">";
            }
        }

        XmlContext += "</KeyList>";

        return XmlContext;
    }

    private static List<KeyItem> parse(String xmlContext) throws IOException, ParserConfigurationException, SAXException {
        // A new factory, parser and handler are made per call, so no parse state carries over
        // between calls.
        SAXParserFactory factory = SAXParserFactory.newInstance();
// 获得一个解析器实例
        SAXParser parser = factory.newSAXParser();
        DefaultHandlerKeyItem handler = new DefaultHandlerKeyItem();
        parser.parse(new ByteArrayInputStream(xmlContext.getBytes()), handler);
        // Items come back in document order. A document with no Key elements gives an empty list.
        return handler.getKeyItems();
    }

    /**
     * A Key start creates an item, and each child start resets that child's own buffer. Text goes
     * to the buffer of the current element, each child end copies its buffer into the item, and a
     * Key end adds the item to the list.
     */
    static class DefaultHandlerKeyItem extends DefaultHandler{
        /**
         * The item being filled. It is null outside a Key element, which makes endElement ignore
         * tags there.
         */
        KeyItem keyItem;
        List<KeyItem> keyItems = new ArrayList<KeyItem>();

        /**
         * Last opened element, kept after its closing tag. Trailing whitespace therefore lands in
         * a buffer that has already been copied, and that buffer is cleared when the same tag
         * opens again.
         */
        String qName = null;
        /**
         * One buffer per child tag, reset when the tag opens, so a Key's values never pick up text
         * from the previous Key.
         */
        StringBuffer sbName = new StringBuffer();
        StringBuffer sbUrl = new StringBuffer();
        StringBuffer sbPicUrl = new StringBuffer();
        StringBuffer sbMeta = new StringBuffer();
        StringBuffer sbSource = new StringBuffer();

        public List<KeyItem> getKeyItems(){
            return keyItems;
        }

        //接收文档的开始的通知
        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        /**
         * 接收 XML 文档的结尾的通知。
         */
        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        /**
         * 接收元素开始的通知。
         */
        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attr) throws SAXException {
            super.startElement(uri, localName, name, attr);
            qName = name;

            if(qName != null){
                // A new Key start replaces any unfinished item without adding it to the list.
                if(qName.equals("Key")){
                    keyItem = new KeyItem();
                } else if(qName.equals("Name")){
                    sbName = new StringBuffer();
                } else if(qName.equals("Url")){
                    sbUrl = new StringBuffer();
                } else if(qName.equals("Metadata")){
                    sbMeta = new StringBuffer();
                } else if(qName.equals("PicUrl")){
                    sbPicUrl = new StringBuffer();
                } else if(qName.equals("Source")){
                    sbSource = new StringBuffer();
                }
            }
        }

        /**
         * 接收元素结束的通知。
         */
        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            if(name != null && keyItem != null){
                if(name.equals("Key")){
                    // Example: a Key containing <Url>u</Url> gets isRadioKey true, so
                    // getKeyItemXml writes Url and Metadata back out. Without a Url element, Url
                    // stays "" and the flag stays false.
                    if(keyItem.Url != null && keyItem.Url.length() > 0)
                    {
                        keyItem.isRadioKey = true;
                    }
                    keyItems.add(keyItem);
                    keyItem = null;
                } else if(name.equals("Name")){
                    // Name and Url are passed through Decode, while Metadata, PicUrl and Source
                    // are stored as read.
                    keyItem.Name = XmlUtilPlayQueue.Decode(sbName.toString());
                } else if(name.equals("Url")){
                    keyItem.Url = XmlUtilPlayQueue.Decode(sbUrl.toString());
                } else if(name.equals("Metadata")){
                    keyItem.Metadata = sbMeta.toString();
                } else if(name.equals("PicUrl")){
                    keyItem.PicUrl = sbPicUrl.toString();
                } else if(name.equals("Source")){
                    keyItem.Source = sbSource.toString();
                }
            }
        }

        /**
         * 解析xml元素里面的字符串
         *
         */
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            if(qName != null){
                String temp = new String(ch,start,length);
                StringBuffer tempSb = null;
                // Text directly inside Key, such as indentation, is dropped.
                if(qName.equals("Key")){

                } else if(qName.equals("Name")){
                    tempSb = sbName;
                } else if(qName.equals("Url")){
                    tempSb = sbUrl;
                } else if(qName.equals("Metadata")){
                    tempSb = sbMeta;
                } else if(qName.equals("PicUrl")){
                    tempSb = sbPicUrl;
                } else if(qName.equals("Source")){
                    tempSb = sbSource;
                }

                // Tags with no buffer, such as ListName or MaxNumber, leave tempSb null, so their
                // text is ignored.
                if(tempSb != null)
                    tempSb.append(temp);
            }
        }
    }
}
