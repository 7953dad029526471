/*
 * Fills a SourceItemPandora with the text of known elements from a queue XML document, using SAX
 * callbacks. startElement records the name of the latest opened element in qName. characters
 * appends text to one shared buffer while that name is a tracked tag. endElement trims the buffer
 * into the matching sourceItem field and starts a new empty buffer. Fields that the base item type
 * has are set directly, and the Pandora-only fields are set through a checked cast.
 */
package com.android.wiimu.model.cling_callback.playqueue.browsequeue.pandora;

import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SimpleTotalQueueParseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PandoraHandler extends SimpleTotalQueueParseHandler {
    /**
     * Name of the most recently opened element. It is not cleared at a closing tag, so text after
     * a close, such as indentation, is still routed by the last opened tag.
     */
    String qName = null;
    /**
     * One text buffer shared by every tracked tag. It stays null until the first tracked text
     * arrives, and after each tracked closing tag it is replaced with an empty buffer.
     */
    StringBuffer sb = null;
    public PandoraHandler(String queueName){
        super(queueName);
        // sourceItem is inherited. Setting it to a SourceItemPandora here lets the instanceof
        // checks in endElement pass, so the Pandora-only fields get filled.
        sourceItem = new SourceItemPandora();
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        if(qName != null){
            // SAX may deliver one element's text in several chunks, so the chunks are appended
            // here and only read at the closing tag.
            String temp = new String(ch,start,length);
            if(qName.equals("Name")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            } else if(qName.equals("ListName")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("ListInfo")){

            } else if(qName.equals("Source")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("SearchUrl")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("Quality")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("UpdateTime")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("LastPlayIndex")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("TrackNumber")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            } else if(qName.equals("Http_proxy")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            } else if(qName.equals("Login_username")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            } else if(qName.equals("Login_password")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            }else if(qName.equals("StationID")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            }else if(qName.equals("MarkSearch")){
                if(sb == null)
                    sb = new StringBuffer();

                sb.append(temp);
            } else if(qName.equals("PicUrl")){
                if(sb == null)
                    sb = new StringBuffer();
                sb.append(temp);
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // Example: <Source> Pandora </Source> leaves " Pandora " in sb, so "Pandora" goes into
        // sourceItem.Source. The trim also drops whitespace that reached sb after the previous
        // closing tag. Closing tags not listed here, ListInfo included, change neither the item
        // nor the buffer.
        if(name != null){
            if(name.equals("Name")){
                // A null buffer means no tracked text has been seen yet, so the field is left
                // unset and the method returns.
                if(sb == null)
                    return;

                sourceItem.Name = sb.toString().trim();
                // A fresh buffer keeps this element's text out of the next tracked field.
                sb = new StringBuffer();
            } else if(name.equals("ListName")){
                if(sb == null)
                    return;

                // ListName writes the same Name field as Name, so whichever of the two closes
                // later wins.
                sourceItem.Name = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("ListInfo")){

            } else if(name.equals("Source")){
                if(sb == null)
                    return;

                sourceItem.Source = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("SearchUrl")){
                if(sb == null)
                    return;

                sourceItem.SearchUrl = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("Quality")){
                if(sb == null)
                    return;

                sourceItem.Quality = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("UpdateTime")){
                if(sb == null)
                    return;

                sourceItem.UpdateTime = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("LastPlayIndex")){
                if(sb == null)
                    return;

                sourceItem.LastPlayIndex = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("TrackNumber")){
                if(sb == null)
                    return;

                sourceItem.TrackNumber = sb.toString().trim();
                sb = new StringBuffer();
            } else if(name.equals("Http_proxy")){
                if(sb == null)
                    return;

                // Http_proxy and the fields after it exist only on SourceItemPandora. If
                // sourceItem is another type, the text is dropped, but the buffer is still reset.
                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.Http_proxy = sb.toString().trim();
                }

                sb = new StringBuffer();
            } else if(name.equals("Login_username")){
                if(sb == null)
                    return;

                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.Login_username = sb.toString().trim();
                }
                sb = new StringBuffer();
            } else if(name.equals("Login_password")){
                if(sb == null)
                    return;

                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.Login_password = sb.toString().trim();
                }
                sb = new StringBuffer();
            } else if(name.equals("StationID")){
                if(sb == null)
                    return;

                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.StationID = sb.toString().trim();
                }
                sb = new StringBuffer();
            } else if(name.equals("MarkSearch")){
                if(sb == null)
                    return;

                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.MarkSearch = sb.toString().trim();
                }
                sb = new StringBuffer();
            } else if(name.equals("PicUrl")){
                if(sb == null)
                    return;

                if(sourceItem instanceof SourceItemPandora){
                    SourceItemPandora item = (SourceItemPandora)sourceItem;
                    item.PicUrl = sb.toString().trim();
                }
                sb = new StringBuffer();
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attr) throws SAXException {
        super.startElement(uri, localName, name, attr);
        // Only the name is kept and attributes are not read. No buffer is reset on opening, which
        // is why endElement resets sb after each field.
        qName = name;
    }
}
