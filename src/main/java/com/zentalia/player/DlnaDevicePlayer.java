/*
 * Sends playback and settings commands to one DLNA media renderer, found by uuid through
 * DlnaPlayerData, and reports each result through LPDevicePlayerListener. Each command method
 * hands its work to AvTransportActions or PlayerSettingsActions and turns the IWiimuActionCallback
 * outcome into listener calls. Each of those methods looks up the renderer again on every call, so
 * it acts on whatever device DlnaPlayerData maps to the stored uuid at that moment. sendPlayQueue
 * builds a queue of at most 100 tracks that starts at the chosen index. For local sources it
 * points the track URIs at this host's media server through adjustAlbumInfo and replaceHost, then
 * sends the first two tracks and the rest as separate metadata to PlayQueueCommands.
 */
package com.zentalia.player;

import android.text.TextUtils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.IWiimuPlayQueueType;
import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SourceItemBase;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.zentalia.easylink.stopeasylink.online.EasyLinkHelper;
import com.zentalia.player.avtransport.AvTransportActions;
import com.zentalia.player.action.settings.PlayerSettingsActions;
import com.zentalia.player.playqueue.PlayQueueCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.meta.Device;
import org.wireme.mediaserver.MediaServer;

/**
 * DLNA 播放器
 */
public class DlnaDevicePlayer implements ILPDevicePlayer {

    /**
     * The single shared instance, which keeps the uuid it was first built with.
     */
    private static DlnaDevicePlayer instance;
    String uuid;

    private DlnaDevicePlayer(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Creates the shared instance lazily with double-checked locking. The uuid argument takes
     * effect only on the first call, so a later call with a different uuid still returns the
     * player bound to the first one.
     */
    public static DlnaDevicePlayer getInstance(String uuid) {
        if (instance == null) {
            synchronized (DlnaDevicePlayer.class) {
                if (instance == null) {
                    instance = new DlnaDevicePlayer(uuid);
                }
            }
        }
        return instance;
    }

    @Override
    public void Mute(boolean enabled, final LPDevicePlayerListener callback) {
        // Every command below follows the same pattern. A failure is passed to callback, and a
        // success passes the result map as its toString() text. A null map ends the call with
        // neither onSuccess nor onFailure fired, and a null callback is accepted.
        PlayerSettingsActions.setMute(enabled, DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }


    @Override
    public void Next(final LPDevicePlayerListener callback) {
        AvTransportActions.next(DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);

            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void Pause(final LPDevicePlayerListener callback) {
        AvTransportActions.pause(DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void Play(final LPDevicePlayerListener callback) {
        AvTransportActions.play(DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void Previous(final LPDevicePlayerListener callback) {
        AvTransportActions.previous(DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void Seek(int pos, final LPDevicePlayerListener callback) {
        // pos is passed on unchanged, with no range check in this class.
        AvTransportActions.seek(pos, DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void SetChannel(WiimuBoxChannel channel, final LPDevicePlayerListener callback) {
        PlayerSettingsActions.setChannel(channel, DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void SetVolume(int volume, final LPDevicePlayerListener callback) {
        // volume is passed on unchanged, with no clamping in this class.
        PlayerSettingsActions.setVolume(volume, DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);
            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }

    @Override
    public void Stop(final LPDevicePlayerListener callback) {
        AvTransportActions.stop(DlnaPlayerData.me().getMediaRenderByuuid(uuid), new IWiimuActionCallback() {

            @Override
            public void failure(Exception error) {
                if (callback != null)
                    callback.onFailure(error);

            }

            @Override
            public void success(Map inputMap) {
                if (inputMap == null)
                    return;
                if (callback != null) {
                    callback.onSuccess(inputMap.toString());
                }
            }
        });
    }


    //*******************************************************************//
    /**
     * 替换源，如果源所在本机，需要转本机ip
     *
     * @param source 音源
     * @param localHost 本机ip
     * @param info 播放信息
     */
    public AlbumInfo adjustAlbumInfo(String source,String localHost,AlbumInfo info) {
        // A null or empty source returns null rather than info.
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // Only ExtLocalQueue tracks get their URIs rewritten to this host; any other source
        // returns info as given.
        if (source.equals(IWiimuPlayQueueType.ExtLocalQueue)) {
            //==========================================================//
            //替换为本机http地址
            AlbumInfo albumInfo = new AlbumInfo();
            // The URIs are rewritten on a new AlbumInfo filled from info, not on the fields of the
            // info object passed in.
            albumInfo.parse(info);
            albumInfo.playUri = replaceHost(localHost, albumInfo.playUri);
            albumInfo.albumArtURI = replaceHost(localHost, albumInfo.albumArtURI);
            return albumInfo;
        }
        return info;
    }

    /**
     * 如果源是Http://....，将其中的 ip:端口 替换为本机地址和媒体服务端口
     *
     * @param hostName 本机ip
     * @param address 原地址
     * @return 替换后的地址
     */
    public String replaceHost(String hostName, String address) {
        if (address!=null && address.startsWith(CMD_HTTP)) {
            return address.replaceAll(REGEX_IP_PORT, hostName + ":" + MediaServer.port).replaceAll(REGEX_LOOP_PORT, hostName + ":" + MediaServer.port);
        }
        return address;
    }

    /**
     * sendPlayQueue 多个播放
     *
     * @param uuid 设备id
     * @param source 音源
     * @param tracks 音频列表
     * @param index 播放音频索引
     * @param extra 额外参数
     */
    public void sendPlayQueue(String uuid,SourceItemBase source, List<AlbumInfo> tracks, int index, Object... extra) {
        // Does nothing for a null or empty list or an index at or past the end. The renderer is
        // found through the uuid parameter, not the instance field.
        if (tracks != null && tracks.size() > 0 && index < tracks.size()) {
            List<AlbumInfo> localPlayList = new ArrayList<>();
            List<AlbumInfo> firstTrackList = new ArrayList<>();
            List<AlbumInfo> sendingTrackList = new ArrayList<>();
            String localHost = null;
            // localHost is looked up only for ExtLocalQueue, the one source that adjustAlbumInfo
            // rewrites; for other sources it stays null.
            if (source.Source.equals(IWiimuPlayQueueType.ExtLocalQueue)) {
                localHost = EasyLinkHelper.getServerHost(ZentaliaManager.getInstance().getContext());
            }
            // With up to 100 tracks, the whole list is rotated so playback starts at index. For
            // example, 5 tracks with index 2 give the order 2, 3, 4, 0, 1.
            if (tracks.size() <= 100) {
                List<AlbumInfo> localTracks = new ArrayList<>();
                List<AlbumInfo> showTracks = new ArrayList<>();
                for (int i = 0; i < tracks.size(); i++) {
                    AlbumInfo albumInfo = adjustAlbumInfo(source.Source,localHost, tracks.get(i));
                    if (i >= index) {
                        localTracks.add(albumInfo);
                    } else {
                        showTracks.add(albumInfo);
                    }
                }
                localPlayList.addAll(localTracks);
                localPlayList.addAll(showTracks);
            } else {
                // With more than 100 tracks, a window of 100 is taken from index onward, wrapping
                // to the start of the list when fewer than 100 remain.
                List<AlbumInfo> addedList = tracks.subList(index, tracks.size());
                if (addedList.size() >= 100) {
                    // For example, 150 tracks with index 20 send tracks 20 to 119.
                    addedList = addedList.subList(0, 100);
                    for (AlbumInfo entry : addedList) {
                        localPlayList.add(adjustAlbumInfo(source.Source,localHost, entry));
                    }

                } else if (addedList.size() < 100) {
                    // For example, 150 tracks with index 120 send tracks 120 to 149 (30 tracks),
                    // then 0 to 69 (70 tracks), 100 in all.
                    List<AlbumInfo> headTracks = tracks.subList(0, 100 - addedList.size());
                    for (AlbumInfo entry : addedList) {
                        localPlayList.add(adjustAlbumInfo(source.Source,localHost,entry));
                    }
                    for (AlbumInfo entry : headTracks) {
                        localPlayList.add(adjustAlbumInfo(source.Source,localHost,entry));
                    }
                }
            }
            // The head list always holds two entries: a one-track queue repeats its only track,
            // otherwise it takes the first two in play order. Every entry from position 2 on goes
            // to sendingTrackList.
            if (localPlayList.size() == 1) {
                firstTrackList.add(localPlayList.get(0));
                firstTrackList.add(localPlayList.get(0));
            } else {
                firstTrackList.add(localPlayList.get(0));
                firstTrackList.add(localPlayList.get(1));
            }
            for (int i = 2; i < localPlayList.size(); i++) {
                sendingTrackList.add(localPlayList.get(i));
            }
            // Metadata is built only for ExtLocalQueue. Any other source sends empty strings for
            // both the head and the rest.
            String firstTrackListMetaData = "";
            String sendingTracksMetaData = "";

            if (source.Source.equals(IWiimuPlayQueueType.ExtLocalQueue)) {
                firstTrackListMetaData = PlayListXmlBuilder.buildIndexedTrackListXml(source, firstTrackList, 0);
                sendingTracksMetaData = PlayListXmlBuilder.buildIndexedTrackListXml(source, sendingTrackList, 0);
            }

            Device mediaRender = DlnaPlayerData.me().getMediaRenderByuuid(uuid);
            try {
                // Failures here are only printed, and the caller is not told.
                PlayQueueCommands.createQueueAndAppend(mediaRender, firstTrackListMetaData, sendingTracksMetaData, source.Name, 0, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Patterns used by replaceHost. REGEX_IP_PORT matches four groups of one to three digits
     * followed by a port, and REGEX_LOOP_PORT matches the literal ## followed by a port.
     */
    private static final String CMD_HTTP = "http://";
    private static final String REGEX_IP_PORT = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d+";
    private static final String REGEX_LOOP_PORT = "##:\\d+";


}
