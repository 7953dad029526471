/*
 * Builds play-queue documents as XML strings by plain concatenation, one static method per kind of
 * list. Each method writes an XML declaration and a PlayList root holding ListName and a ListInfo
 * block of list-level fields. When tracks are given, it then adds a Tracks block of numbered
 * Track1..TrackN elements whose Metadata comes from AlbumInfoXmlParse.convert2Xml. Most text
 * values pass through XmlUtilPlayQueue.getCommonStr and then XMLUtil.Encode before insertion. The
 * class keeps no state of its own, but the three methods taking a SourceItemBase overwrite
 * task.SearchUrl with its XML-encoded form, which changes what a later call on the same task sees.
 */
package com.zentalia.player;

import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.WiimuPlayQueueXmlConstants;
import com.android.wiimu.model.XMLUtil;
import com.android.wiimu.model.cling_callback.playqueue.AlbumInfoXmlParse;
import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;
import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SourceItemBase;
import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * Stateless holder of static builders; nothing here needs an instance or any call order between
 * methods.
 */
public class PlayListXmlBuilder {


    /**
     * Writes list metadata only: Radio is fixed at 0, and Tracks is always the empty element,
     * whatever the list holds. Quality, CurrentPage and TotalPages come straight from the
     * ListInfoItem.
     */
    public static String buildListInfoXml(ListInfoItem info) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        String ListName = info.Name;
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        sb.append("<Radio>0</Radio>");
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.Source)) + "</SourceName>");
        // SrcParent is filled from info.Name, the same value used for ListName, so the two
        // elements always carry the same text.
        sb.append("<SrcParent>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.Name)) + "</SrcParent>");
        sb.append("<StationID>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.StationId)) + "</StationID>");
        sb.append("<TrackNumber>" + info.TrackNumber + "</TrackNumber>");
        sb.append("<SearchUrl>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.SearchUrl)) + "</SearchUrl>");
        // A null login name is turned into "" before getCommonStr sees it, so the element is
        // written empty.
        sb.append("<Login_username>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.loginUserName == null ? "" : info.loginUserName)) + "</Login_username>");
        sb.append("<Quality>" + info.Quality + "</Quality>");
        sb.append("<CurrentPage>" + info.currPage + "</CurrentPage>");
        sb.append("<TotalPages>" + info.totalPage + "</TotalPages>");
        sb.append("</ListInfo>");
        // Unlike the track-list builders, which leave out Tracks when there are no tracks, this
        // one writes a self-closing Tracks element.
        sb.append("<Tracks/>");
        sb.append("</PlayList>");
        return sb.toString();
    }


    /**
     * Builds a custom list with its tracks. Group_name is the fixed text WiimuCustomList.
     * TrackNumber counts the given tracks, and Quality comes from the shared constant rather than
     * from info.Quality.
     */
    public static String buildCustomListXml(ListInfoItem info, List<AlbumInfo> datas) {
        String ListName = info.Name;
        String sourceName = info.Source;

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        // A null list counts as 0 tracks; a list of three AlbumInfo entries gives TrackNumber 3.
        int trackNumber = (datas == null) ? 0 : datas.size();
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(sourceName)) + "</SourceName>");
        sb.append("<Group_name>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr("WiimuCustomList")) + "</Group_name>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        // The ordinal depends on where the current constant sits in its enum, so reordering that
        // enum's constants changes the number written here.
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");

        sb.append("<LastPlayIndex>" + info.LastPlayIndex + "</LastPlayIndex>");
        sb.append("<SearchUrl>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(info.SearchUrl)) + "</SearchUrl>");
        sb.append("<CurrentPage>" + info.currPage + "</CurrentPage>");
        sb.append("<TotalPages>" + info.totalPage + "</TotalPages>");


        sb.append("</ListInfo>");

        // With a null or empty list the Tracks element is left out entirely, and PlayList closes
        // right after ListInfo.
        if (null != datas && datas.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < datas.size(); i++) {
                AlbumInfo mInfo = datas.get(i);
                StringBuffer l = new StringBuffer();
                // Element names are numbered from 1, so list index 0 becomes Track1; the closing
                // tag further down must use the same i + 1.
                l.append("<Track" + (i + 1) + ">");
                l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.playUri)) + "</URL>");
                l.append("<Source>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.sourceType)) + "</Source>");
                l.append("<Id>" + mInfo.song_id + "</Id>");
                // The query joins the raw title and artist with one space. String.format writes
                // the text null for a null field. For title A B and artist C the key becomes
                // q=A%20B%20C&page=1&size=10 once the spaces are replaced; a '+' in the title is
                // decoded to a space and also ends up as %20.
                String key = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", mInfo.title, mInfo.artist);
                try {
                    // The whole URL is decoded before the spaces are replaced, so any percent
                    // sequence already in the title or artist is turned back into its character. A
                    // '%' not followed by two hex digits makes decode throw
                    // IllegalArgumentException, and the key is then kept as built.
                    key = URLDecoder.decode(key, "UTF-8");
                    key = key.replaceAll(" ", "%20");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The key contains '&' between its query parameters, so it must be XML-encoded to
                // keep the document well formed.
                l.append("<Key>" + XMLUtil.Encode(key) + "</Key>");
                l.append("<Metadata>");
                try {
                    // Metadata is built with the radio flag false. If convert2Xml throws, the
                    // exception is printed, Metadata stays empty and the track is still written.
                    l.append(AlbumInfoXmlParse.convert2Xml(mInfo, false));
                } catch (Exception e) {
                    e.printStackTrace();
                    l.append("");
                }
                l.append("</Metadata>");
                l.append("</Track" + (i + 1) + ">");
                // Each track is built in its own buffer and appended whole, after its closing tag
                // is in place.
                sb.append(l.toString());
            }
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }

    /**
     * Builds a one-track list. TrackNumber is written as 1 even when track is null, in which case
     * no Tracks element follows. The task's isRadio flag sets both the Radio element and the
     * Metadata conversion.
     */
    public static String buildSingleTrackXml(SourceItemBase task, AlbumInfo track) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        String ListName = task.Name;
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        sb.append("<Radio>" + (task.isRadio ? 1 : 0) + "</Radio>");
        // The encoded SearchUrl is stored back into the task, so a second call on the same task
        // encodes the stored value again; a null SearchUrl becomes "".
        String searchUrl = task.SearchUrl==null ? "" : XMLUtil.Encode(task.SearchUrl);
        task.SearchUrl = searchUrl;
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(task.Source)) + "</SourceName>");
        sb.append("<TrackNumber>" + 1 + "</TrackNumber>");
        // SearchUrl is not passed to XMLUtil.Encode here because it was already encoded into
        // task.SearchUrl above.
        sb.append("<SearchUrl>" + XmlUtilPlayQueue.getCommonStr(task.SearchUrl) + "</SearchUrl>");
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");
        sb.append("</ListInfo>");

        if (null != track) {
            sb.append("<Tracks>");
            StringBuffer l = new StringBuffer();
            l.append("<Track" + 1 + ">");
            // Source goes in without XMLUtil.Encode, while URL on the next line is encoded.
            l.append("<Source>" + XmlUtilPlayQueue.getCommonStr(track.sourceType) + "</Source>");
            l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(track.playUri)) + "</URL>");
            l.append("<Metadata>");
            try {
                // Unlike the ListInfoItem builders, which pass false, this call passes the task's
                // isRadio to the Metadata conversion.
                l.append(AlbumInfoXmlParse.convert2Xml(track, task.isRadio));
            } catch (Exception e) {
                e.printStackTrace();
                l.append("");
            }
            l.append("</Metadata>");
            l.append("</Track" + 1 + ">");
            sb.append(l.toString());
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }

    /**
     * Builds a list from a browse task and its tracks, with the Radio flag taken from the task.
     * Like buildSingleTrackXml, it overwrites task.SearchUrl with its encoded form. Each track
     * gets Source, URL, Id, a search Key and Metadata.
     */
    public static String buildTrackListXml(SourceItemBase task, List<AlbumInfo> tracklist) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        String ListName = task.Name;
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        sb.append("<Radio>" + (task.isRadio ? 1 : 0) + "</Radio>");
        // TrackNumber is the list size, or 0 for null.
        int trackNumber = (tracklist == null) ? 0 : tracklist.size();
        String searchUrl = task.SearchUrl == null ? "" : XMLUtil.Encode(task.SearchUrl);
        task.SearchUrl = searchUrl;
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(task.Source)) + "</SourceName>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        sb.append("<SearchUrl>" + XmlUtilPlayQueue.getCommonStr(task.SearchUrl) + "</SearchUrl>");
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");
        sb.append("</ListInfo>");

        if (null != tracklist && tracklist.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < tracklist.size(); i++) {
                AlbumInfo mInfo = tracklist.get(i);
                StringBuffer l = new StringBuffer();
                l.append("<Track" + (i + 1) + ">");
                // This first Source element is written without XML encoding.
                l.append("<Source>" + XmlUtilPlayQueue.getCommonStr(mInfo.sourceType) + "</Source>");
                l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.playUri)) + "</URL>");

                // A second Source element follows with the same value, this time XML-encoded.
                l.append("<Source>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.sourceType)) + "</Source>");
                l.append("<Id>" + mInfo.song_id + "</Id>");
                // Starts as "" so that a failed encode leaves an empty query part.
                String title = "";
                try {
                    // URLEncoder turns spaces into '+', so the only literal space left in the key
                    // is the separator between title and artist. replaceAll below turns that one into %20.
                    // URLEncoder.encode throws NullPointerException on a null title or artist; the
                    // catch here does not cover that.
                    title = URLEncoder.encode(mInfo.title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available in Java, so in practice this branch does not run.
                    title = "";
                }
                // Treated exactly like title: encoded on its own before the key is assembled.
                String artist = "";
                try {
                    artist = URLEncoder.encode(mInfo.artist, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    artist = "";
                }
                // For title A B and artist C the parts are A+B and C, so the key becomes
                // q=A+B%20C&size=50&page=1. This key asks for 50 results per page, while the
                // custom-list builders ask for 10.
                String key = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", title, artist);
                key = key.replaceAll(" ", "%20");
                // As in the other builders, the key holds '&' and is XML-encoded before insertion.
                l.append("<Key>" + XMLUtil.Encode(key) + "</Key>");
                l.append("<Metadata>");
                try {
                    // The task's isRadio decides how each track's Metadata is converted.
                    l.append(AlbumInfoXmlParse.convert2Xml(mInfo, task.isRadio));
                } catch (Exception e) {
                    e.printStackTrace();
                    l.append("");
                }
                l.append("</Metadata>");
                l.append("</Track" + (i + 1) + ">");
                sb.append(l.toString());
            }
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }


    /**
     * Same as buildTrackListXml, with extra ListInfo fields for the playback start point and list
     * artwork. index is written as RealIndex exactly as passed, with no check against the list
     * size.
     */
    public static String buildIndexedTrackListXml(SourceItemBase task, List<AlbumInfo> tracklist, int index) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        String ListName = task.Name;
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        sb.append("<Radio>" + (task.isRadio ? 1 : 0) + "</Radio>");
        int trackNumber = (tracklist == null) ? 0 : tracklist.size();
        String searchUrl = task.SearchUrl == null ? "" : XMLUtil.Encode(task.SearchUrl);
        // As in the other task builders, this overwrites task.SearchUrl with its encoded form.
        task.SearchUrl = searchUrl;
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(task.Source)) + "</SourceName>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        sb.append("<SearchUrl>" + XmlUtilPlayQueue.getCommonStr(task.SearchUrl) + "</SearchUrl>");
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");
        // RealIndex holds the caller's index, while LastPlayIndex below comes from the task, so
        // the two can differ.
        sb.append("<RealIndex>" + index + "</RealIndex>");
        sb.append("<LastPlayIndex>" + task.LastPlayIndex + "</LastPlayIndex>");

        // SrcParent and PicUrl are XML-encoded, and a null value is written as "".
        sb.append("<SrcParent>" + (task.SrcParent == null ? "" : XMLUtil.Encode(task.SrcParent)) + "</SrcParent>");
        sb.append("<PicUrl>" + (task.PicUrl == null ? "" : XMLUtil.Encode(task.PicUrl)) + "</PicUrl>");

        sb.append("</ListInfo>");
        if (null != tracklist && tracklist.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < tracklist.size(); i++) {
                AlbumInfo mInfo = tracklist.get(i);
                StringBuffer l = new StringBuffer();
                l.append("<Track" + (i + 1) + ">");
                // As in buildTrackListXml, Source is written twice per track, first as is and then
                // XML-encoded.
                l.append("<Source>" + XmlUtilPlayQueue.getCommonStr(mInfo.sourceType) + "</Source>");
                l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.playUri)) + "</URL>");

                l.append("<Source>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.sourceType)) + "</Source>");
                l.append("<Id>" + mInfo.song_id + "</Id>");
                String title = "";
                try {
                    // URLEncoder turns spaces into '+' and throws NullPointerException on a null
                    // title or artist, which this catch does not cover.
                    title = URLEncoder.encode(mInfo.title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    title = "";
                }
                String artist = "";
                try {
                    artist = URLEncoder.encode(mInfo.artist, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    artist = "";
                }
                String key = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", title, artist);
                // Only the separator space between title and artist is left, so it is the one
                // turned into %20.
                key = key.replaceAll(" ", "%20");
                l.append("<Key>" + XMLUtil.Encode(key) + "</Key>");
                l.append("<Metadata>");
                try {
                    l.append(AlbumInfoXmlParse.convert2Xml(mInfo, task.isRadio));
                } catch (Exception e) {
                    e.printStackTrace();
                    l.append("");
                }
                l.append("</Metadata>");
                l.append("</Track" + (i + 1) + ">");
                sb.append(l.toString());
            }
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }


    /**
     * Same layout as buildCustomListXml, but without a SearchUrl element in ListInfo. Tracks get
     * URL, Source, Id, Key and Metadata in that order.
     */
    public static String buildPlayListXmlWithTracks(ListInfoItem info, List<AlbumInfo> datas) {
        String ListName = info.Name;
        String sourceName = info.Source;

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        int trackNumber = (datas == null) ? 0 : datas.size();
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(sourceName)) + "</SourceName>");
        sb.append("<Group_name>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr("WiimuCustomList")) + "</Group_name>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");

        // LastPlayIndex is copied from the ListInfoItem unchecked.
        sb.append("<LastPlayIndex>" + info.LastPlayIndex + "</LastPlayIndex>");

        sb.append("<CurrentPage>" + info.currPage + "</CurrentPage>");
        sb.append("<TotalPages>" + info.totalPage + "</TotalPages>");
        sb.append("</ListInfo>");

        if (null != datas && datas.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < datas.size(); i++) {
                AlbumInfo mInfo = datas.get(i);
                StringBuffer l = new StringBuffer();
                l.append("<Track" + (i + 1) + ">");
                l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.playUri)) + "</URL>");
                l.append("<Source>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.sourceType)) + "</Source>");
                l.append("<Id>" + mInfo.song_id + "</Id>");
                // Same key rules as in buildCustomListXml: raw title and artist, one space between
                // them, ten results per page.
                String key = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", mInfo.title, mInfo.artist);
                // The decode and replace can fail, and then the formatted key is used unchanged.
                try {
                    // The whole URL is decoded before the spaces are replaced, so any percent
                    // sequence already in the title or artist is turned back into its character. A
                    // '%' not followed by two hex digits makes decode throw
                    // IllegalArgumentException, and the key is then kept as built.
                    key = URLDecoder.decode(key, "UTF-8");
                    key = key.replaceAll(" ", "%20");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                l.append("<Key>" + XMLUtil.Encode(key) + "</Key>");
                l.append("<Metadata>");
                try {
                    // The radio flag is always false for these tracks.
                    l.append(AlbumInfoXmlParse.convert2Xml(mInfo, false));
                } catch (Exception e) {
                    e.printStackTrace();
                    l.append("");
                }
                l.append("</Metadata>");
                l.append("</Track" + (i + 1) + ">");
                sb.append(l.toString());
            }
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }


    /**
     * Builds a search-result list. Each track carries only Source, URL and Metadata, with no Id or
     * Key.
     */
    public static String buildSearchListXml(ListInfoItem info, List<AlbumInfo> datas) {
        String ListName = info.Name;
        String sourceName = info.Source;
        // Read from the ListInfoItem and never written back, so this builder leaves its input
        // unchanged.
        String searchUrl = info.SearchUrl;

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" ?>");
        sb.append("<PlayList>");
        sb.append("<ListName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(ListName)) + "</ListName>");
        sb.append("<ListInfo>");
        int trackNumber = (datas == null) ? 0 : datas.size();
        sb.append("<SourceName>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(sourceName)) + "</SourceName>");
        sb.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
        sb.append("<SearchUrl>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(searchUrl)) + "</SearchUrl>");
        sb.append("<Quality>" + WiimuPlayQueueXmlConstants.mEQuality.ordinal() + "</Quality>");

        // LastPlayIndex, CurrentPage and TotalPages are copied from info for paging through
        // results.
        sb.append("<LastPlayIndex>" + info.LastPlayIndex + "</LastPlayIndex>");


        sb.append("<CurrentPage>" + info.currPage + "</CurrentPage>");
        sb.append("<TotalPages>" + info.totalPage + "</TotalPages>");
        sb.append("</ListInfo>");

        if (null != datas && datas.size() > 0) {
            sb.append("<Tracks>");
            for (int i = 0; i < datas.size(); i++) {
                AlbumInfo mInfo = datas.get(i);
                StringBuffer l = new StringBuffer();
                l.append("<Track" + (i + 1) + ">");
                // Every track's Source is the list-level source name, not the track's own
                // sourceType.
                l.append("<Source>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(sourceName)) + "</Source>");
                l.append("<URL>" + XMLUtil.Encode(XmlUtilPlayQueue.getCommonStr(mInfo.playUri)) + "</URL>");
                l.append("<Metadata>");
                try {
                    // Metadata uses radio flag false; on an exception it is left empty and the
                    // track is still written.
                    l.append(AlbumInfoXmlParse.convert2Xml(mInfo, false));
                } catch (Exception e) {
                    e.printStackTrace();
                    l.append("");
                }
                l.append("</Metadata>");
                l.append("</Track" + (i + 1) + ">");
                sb.append(l.toString());
            }
            // As in the other builders, Tracks only appears when at least one track was given.
            sb.append("</Tracks>");
        }
        sb.append("</PlayList>");
        return sb.toString();
    }

}
