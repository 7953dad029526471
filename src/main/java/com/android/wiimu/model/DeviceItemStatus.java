/*
 * Holds one device's reported status as a flat set of mutable properties, each exposed through a
 * plain getter and setter pair that stores or returns the value with no checks or conversion.
 * Before any setter runs, a reader sees the field defaults: empty strings for most text, "0" or
 * "0.0.0" for version-like text, 0, -1 or -100 for numbers. The only logic, hasNewVersion, reads
 * versionUpdate, so its answer follows whatever the last setVersionUpdate call stored. Being
 * Serializable, an instance can be passed or saved as a whole.
 */
package com.android.wiimu.model;

import com.android.wiimu.NotProguard;

import java.io.Serializable;

@NotProguard
public class DeviceItemStatus  implements Serializable{

    /**
     * netstat, mqtt_support, languages and external start at 0, so a 0 read from them may simply
     * mean no setter has run yet.
     */
    private int netstat = 0;
	
    /**
     * Text fields default to "" rather than null, so callers can call String methods on a fresh
     * instance; a setter given null replaces that default with null.
     */
    private String uuid = "";
    private String IP = "";
    private String language = "";
    private String upnp_uuid = "";
    private String mac = "";
    private String sta_mac = "";
    private String build = "";
    private String hardware = "";
    private String firmware = "";
    private String SSID = "";
    private String deviceName = "";
    private String mcu_ver = "";
    private String mcu_ver_new = "";
    private String release = "";
    /**
     * versionUpdate is text, not a boolean: hasNewVersion treats only the exact string "1" as a
     * pending update, so "0", "", "true" or " 1" all read as none.
     */
    private String versionUpdate = "0";
    /**
     * newVer starts as the dotted string "0.0.0" and keeps it until setNewVer replaces it.
     */
    private String newVer = "0.0.0";
    private String router = "";
    /**
     * internet and device_status start at -1 rather than 0, so a 0 read from either was stored by
     * a setter.
     */
    private int internet = -1;
    private int device_status = -1;
    private int mqtt_support = 0;
    private String security = "";
    /**
     * upnp_version and WifiChannel hold numbers as strings starting at "0"; comparing them means
     * text comparison unless the caller parses them.
     */
    private String upnp_version = "0";
    private String WifiChannel = "0";
    private String psk = "";
    private String securemode = "0";
    private String streamAllStr = "";
    private String rssi = "";
    /**
     * group and group_prefer have no initializer, so they start at Java's int default 0, as do
     * preset_key, tz, tz2, AlexaStatus and IotStatus.
     */
    private int group;
    private int group_prefer;
    private String master_uuid = "";
    private int languages = 0;
    /**
     * streams and streamAll start at -100; a getter returning -100 means no setter has stored
     * another value.
     */
    private int streams = -100;
    private int streamAll = -100;
    private int preset_key; // 预置键个数
    private String time = "";
    private int tz;
    private int tz2;
    private String usb = "";
    private int external = 0;
    private String alexa_ver = "";
    private String iheartradio_new = "";
    private String tvs_ver = "";
    private String dueros_ver = "";
    private String auth = "";
    private String encry = "";
    private String eth2 = "";
    private String groupName = "";
    private String region = "";
    /**
     * plm_support, capability and cap1 share the -100 starting value used for streams and
     * streamAll.
     */
    private int plm_support = -100;
    private int capability = -100;
    private int cap1 = -100;
    private String hideSSID = "";
    private int AlexaStatus;
    private int IotStatus;
    /**
     * uart_pass_port and communication_port are boxed Integer starting at 0; their setters accept
     * null, and a null then unboxed into an int by a caller throws NullPointerException.
     */
    private Integer uart_pass_port = 0;
    private Integer communication_port = 0;
    /**
     * iscommunication starts false and is read through isIscommunication rather than a
     * get-prefixed getter.
     */
    private boolean iscommunication=false;
    private String ota_interface_ver = "";
    private String project="";
    private String date = "";

	/**
	 * Returns the capitalised field AlexaStatus; the getter and setter names differ from the field
	 * only in their prefix.
	 */
	public int getAlexaStatus(){
    	return AlexaStatus;
    }
    public String getAlexa_ver(){
    	return alexa_ver;
    }

    public String getAuth() {
		return auth;
	}
    
    public String getBuild() {
		return build;
	}
    
    public int getCap1() {
		return cap1;
	}
    
    public int getCapability() {
		return capability;
	}
    
    /**
     * Returns the boxed value as stored, which can be null if setCommunication_port was given
     * null.
     */
    public Integer getCommunication_port(){
    	return communication_port;
    }
    public String getDate() {
		return date;
	}
    
    public String getDeviceName() {
		return deviceName;
	}
    
    public int getDevice_status() {
		return device_status;
	}
    
    public String getDueros_ver() {
		return dueros_ver;
	}
    
    public String getEncry() {
		return encry;
	}
    
    public String getEth2() {
		return eth2;
	}
    
    public int getExternal() {
		return external;
	}
    
    public String getFirmware() {
		return firmware;
	}
    
    public int getGroup() {
		return group;
	}
    
    public String getGroupName() {
		return groupName;
	}
    
    public int getGroup_prefer(){
    	return group_prefer;
    }
    public String getHardware() {
		return hardware;
	}
    
    
    public String getHideSSID() {
		return hideSSID;
	}
    
    public String getIP() {
		return IP;
	}
    
    public String getIheartradio_new() {
		return iheartradio_new;
	}
    
    public int getInternet() {
		return internet;
	}
    
    public int getIotStatus(){
    	return IotStatus;
    }
    
    public String getLanguage() {
		return language;
	}
    
    public int getLanguages() {
		return languages;
	}
    
    public String getMac() {
		return mac;
	}
    
    public String getMaster_uuid(){
    	return master_uuid;
    }
    
    public String getMcu_ver() {
		return mcu_ver;
	}
    
    public String getMcu_ver_new(){
    	return mcu_ver_new;
    }
    
    public int getMqtt_support() {
		return mqtt_support;
	}
    
    public int getNetstat() {
		return netstat;
	}
    
    public String getNewVer() {
		return newVer;
	}
    
    public String getOta_interface_ver() {
		return ota_interface_ver;
	}
    
    public int getPlm_support() {
		return plm_support;
	}
    
    public int getPreset_key() {
		return preset_key;
	}
    
    public String getProject() {
		return project;
	}
    
    public String getPsk() {
		return psk;
	}
    
    public String getRegion() {
		return region;
	}
    
    public String getRelease() {
		return release;
	}
    
    public String getRouter() {
		return router;
	}
    
    public String getRssi() {
		return rssi;
	}
    
    public String getSSID() {
		return SSID;
	}
    
    public String getSecuremode() {
		return securemode;
	}
    
    public String getSecurity() {
		return security;
	}
    
    public String getSta_mac() {
		return sta_mac;
	}
    
    public int getStreamAll() {
		return streamAll;
	}
    
    public String getStreamAllStr() {
		return streamAllStr;
	}
    
    public int getStreams() {
		return streams;
	}
    
    public String getTime() {
		return time;
	}
    
    public String getTvs_ver() {
		return tvs_ver;
	}
    
    public int getTz() {
		return tz;
	}
    
    public int getTz2() {
		return tz2;
	}
    
    /**
     * Returns the boxed value as stored, so it can be null after setUart_pass_port(null).
     */
    public Integer getUart_pass_port() {
		return uart_pass_port;
	}
    
    public String getUpnp_uuid() {
		return upnp_uuid;
	}
    
    public String getUpnp_version() {
		return upnp_version;
	}
    
    public String getUsb() {
		return usb;
	}
    
    public String getUuid() {
		return uuid;
	}
    
    public String getVersionUpdate() {
		return versionUpdate;
	}
    
    public String getWifiChannel() {
		return WifiChannel;
	}
	
    public boolean isIscommunication() {
		return iscommunication;
	}
    
    /**
     * The field is AlexaStatus with a capital A, so the lowercase parameter needs no this.
     * qualifier.
     */
    public void setAlexaStatus(int alexaStatus){
    	AlexaStatus = alexaStatus;
    }

    public void setAlexa_ver(String alexa_ver) {
		this.alexa_ver = alexa_ver;
	}

    public void setAuth(String auth) {
		this.auth = auth;
	}

    public void setBuild(String build) {
		this.build = build;
	}
	
    public void setCap1(int cap1) {
		this.cap1 = cap1;
	}
	
    public void setCapability(int capability) {
		this.capability = capability;
	}
	
    /**
     * Accepts null as well as any int value; nothing here checks the range.
     */
    public void setCommunication_port(Integer communication_port){
    	this.communication_port = communication_port;
    }
    public void setDate(String date) {
		this.date = date;
	}
    public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
    public void setDevice_status(int device_status) {
		this.device_status = device_status;
	}
    public void setDueros_ver(String dueros_ver) {
		this.dueros_ver = dueros_ver;
	}
    public void setEncry(String encry) {
		this.encry = encry;
	}

    public void setEth2(String eth2) {
		this.eth2 = eth2;
	}

    public void setExternal(int external) {
		this.external = external;
	}

    public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

    public void setGroup(int group) {
		this.group = group;
	}

    public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

    public void setGroup_prefer(int group_prefer){
    	this.group_prefer = group_prefer;
    }
    public void setHardware(String hardware) {
		this.hardware = hardware;
	}

    public void setHideSSID(String hideSSID) {
		this.hideSSID = hideSSID;
	}

    /**
     * Assigns to the field IP; the parameter is spelled iP so the two names differ only in case.
     */
    public void setIP(String iP) {
		IP = iP;
	}

    public void setIheartradio_new(String iheartradio_new) {
		this.iheartradio_new = iheartradio_new;
	}

    public void setInternet(int internet) {
		this.internet = internet;
	}

    /**
     * Assigns to IotStatus, the capitalised field, without this. since the parameter name differs
     * in case.
     */
    public void setIotStatus(int iotStatus){
    	IotStatus = iotStatus;
    }
    public void setIscommunication(boolean iscommunication) {
		this.iscommunication = iscommunication;
	}
    public void setLanguage(String language) {
		this.language = language;
	}
    public void setLanguages(int languages) {
		this.languages = languages;
	}
    public void setMac(String mac) {
		this.mac = mac;
	}

    public void setMaster_uuid(String master_uuid){
    	this.master_uuid = master_uuid;
    }

    public void setMcu_ver(String mcu_ver) {
		this.mcu_ver = mcu_ver;
	}

    public void setMcu_ver_new(String mcu_ver_new){
    	this.mcu_ver_new = mcu_ver_new;
    }
    public void setMqtt_support(int mqtt_support) {
		this.mqtt_support = mqtt_support;
	}

    public void setNetstat(int netstat) {
		this.netstat = netstat;
	}

    public void setNewVer(String newVer) {
		this.newVer = newVer;
	}

    public void setOta_interface_ver(String ota_interface_ver) {
		this.ota_interface_ver = ota_interface_ver;
	}

    public void setPlm_support(int plm_support) {
		this.plm_support = plm_support;
	}

    public void setPreset_key(int preset_key) {
		this.preset_key = preset_key;
	}

    public void setProject(String project) {
		this.project = project;
	}

    public void setPsk(String psk) {
		this.psk = psk;
	}

    public void setRegion(String region) {
		this.region = region;
	}

    public void setRelease(String release) {
		this.release = release;
	}

    public void setRouter(String router) {
		this.router = router;
	}

    public void setRssi(String rssi) {
		this.rssi = rssi;
	}

    /**
     * The parameter sSID differs from the field SSID only in case, which lets the assignment skip
     * this.
     */
    public void setSSID(String sSID) {
		SSID = sSID;
	}

    public void setSecuremode(String securemode) {
		this.securemode = securemode;
	}

    public void setSecurity(String security) {
		this.security = security;
	}

    public void setSta_mac(String sta_mac) {
		this.sta_mac = sta_mac;
	}

    public void setStreamAll(int streamAll) {
		this.streamAll = streamAll;
	}

    public void setStreamAllStr(String streamAllStr) {
		this.streamAllStr = streamAllStr;
	}

    public void setStreams(int streams) {
		this.streams = streams;
	}

    public void setTime(String time) {
		this.time = time;
	}

    public void setTvs_ver(String tvs_ver) {
		this.tvs_ver = tvs_ver;
	}

    public void setTz(int tz) {
		this.tz = tz;
	}

    public void setTz2(int tz2) {
		this.tz2 = tz2;
	}

    /**
     * Stores the reference as given, including null.
     */
    public void setUart_pass_port(Integer uart_pass_port) {
		this.uart_pass_port = uart_pass_port;
	}

    public void setUpnp_uuid(String upnp_uuid) {
		this.upnp_uuid = upnp_uuid;
	}

    public void setUpnp_version(String upnp_version) {
		this.upnp_version = upnp_version;
	}

    public void setUsb(String usb) {
		this.usb = usb;
	}

    public void setUuid(String uuid) {
		this.uuid = uuid;
	}

    /**
     * Stores the string unchanged; hasNewVersion reads it later, so it must not be null when that
     * method is called.
     */
    public void setVersionUpdate(String versionUpdate) {
		this.versionUpdate = versionUpdate;
	}

    /**
     * Assigns to the capitalised field WifiChannel; the value is kept as a string.
     */
    public void setWifiChannel(String wifiChannel) {
		WifiChannel = wifiChannel;
	}

    /**
     * Calls equals on versionUpdate, so setVersionUpdate(null) makes this throw
     * NullPointerException. Example: "1" gives true, while "01" gives false because the match is
     * exact, not numeric.
     */
    public boolean hasNewVersion() {
        if (versionUpdate.equals("1")) {
            return true;
        }
        return false;
    }
	
}
