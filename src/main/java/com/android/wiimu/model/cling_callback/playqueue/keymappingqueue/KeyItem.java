/*
 * Holds the fields of one key-mapping entry and renders them as the child elements of a Key
 * element in the mapping list XML.
 */
package com.android.wiimu.model.cling_callback.playqueue.keymappingqueue;

import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;

/**
* 功能描述: 简单List 里面的KEY 排列为<Key1></Key1><Key2></Key2>。。。
*/
public class KeyItem {
    public String Name;
    public String Url;
    public String PicUrl;
    public String Metadata;
    public String Source;
    public boolean isRadioKey;

    /**
     * Fields start as empty strings, so a parsed Key with a missing child still has non-null
     * values and an empty Url.
     */
    public KeyItem(){
        Name = "";
        Url = "";
        PicUrl = "";
        Metadata = "";
        Source = "";
        isRadioKey = false;
    }

    /**
     * Returns "" when Name is null or only whitespace. Otherwise it writes Name, PicUrl and
     * Source, and adds Url and Metadata only when isRadioKey is set. Each value goes through
     * Decode and then Encode, and a null value is written as an empty element.
     */
    public String getKeyItemXml(){
        String XmlContext = "";
        if(Name != null && Name.trim().length() != 0) {
            XmlContext += "<Name>" + XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Name!=null?Name:"")) + "</Name>";
            XmlContext += "<PicUrl>" + XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(PicUrl!=null?PicUrl:"")) + "</PicUrl>";
            XmlContext += "<Source>" + XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Source!=null?Source:"")) + "</Source>";

            //如果是电台按键, Meta 和 Url 需要一起带上
            if (isRadioKey) {
                XmlContext += "<Url>" + XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Url!=null?Url:"")) + "</Url>";
                XmlContext += "<Metadata>" + XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Metadata!=null?Metadata:"")) + "</Metadata>";
            }
        }
        return XmlContext;
    }

    /**
     * Uses the same blank test as getKeyItemXml, so false here means that method returns an empty
     * string.
     */
    public boolean hasName()
    {
        if(Name != null && Name.trim().length() != 0)
            return true;
        else
            return false;
    }
}
