/*
 * Turns the services ServiceManager currently knows into RNDeviceBean lists and JSON, and holds
 * the single device the user is operating. Each query reads ServiceManager.getAll() afresh, so
 * results reflect only services present at call time. isDeviceOnline checks the operated device's
 * uuid against that same live list.
 */
package com.galsaza.harmanbar.manager

import com.zentalia.bonjour.manage.ServiceManager
import com.zentalia.bonjour.model.ZentaLiaService
import com.galsaza.harmanbar.model.RNDeviceBean
import com.galsaza.harmanbar.model.RecordTXT
import com.galsaza.harmanbar.utils.GsonUtil
import com.galsaza.harmanbar.utils.log.LogManager

object DeviceDiscovery {

    private var operateDevice: RNDeviceBean? = null

    // Callers reach this object Java-style: getInstance()/instance, getOperateDevice()/setOperateDevice().
    fun getInstance(): DeviceDiscovery = this

    @get:JvmName("instance")
    val instance: DeviceDiscovery
        get() = this

    fun getOperateDevice(): RNDeviceBean? = operateDevice

    fun setOperateDevice(device: RNDeviceBean?) {
        operateDevice = device
    }

    fun getIpByUuid(uuid: String): String {
        // Returns an empty string both when no service has this uuid and when the matching service
        // has no ip.
        val service = ServiceManager.getAll().firstOrNull { it.uuid == uuid } ?: return ""
        return service.ip ?: ""
    }

    fun findServiceByUuid(uuid: String): ZentaLiaService? {
        val deviceList = ServiceManager.getAll()
        return deviceList.firstOrNull { it.uuid == uuid }
    }

    /**
     * Keeps only services whose TXT "model" is exactly one of the two JBL Bar names. The
     * "deviceid" record becomes deviceId, and the model is wrapped in RecordTXT.
     */
    fun getJblBarDevices(): ArrayList<RNDeviceBean> {
        return ArrayList<RNDeviceBean>().apply {
            for (service in ServiceManager.getAll()) {
                val txtRecord = service.txtRecord
                val model = txtRecord["model"]
                val sn = txtRecord["deviceid"]
                if (model == "JBL Bar 5.1" || model == "JBL Bar 5.0") {
                    this.add(
                        RNDeviceBean(
                            uuid = service.uuid,
                            ip = service.ip,
                            deviceName = service.serviceName,
                            deviceId=sn,
                            RecordTXT(model)
                        )
                    )
                }
            }
        }
    }

    fun getDevicesWithModel(): ArrayList<RNDeviceBean> {
        return ArrayList<RNDeviceBean>().apply {
            for (service in ServiceManager.getAll()) {
                val txtRecord = service.txtRecord
                val model = txtRecord["model"]
                val sn = txtRecord["deviceid"]

                // Unlike getJblBarDevices, this also keeps a service whose model is missing or
                // empty, so the list can include devices of unknown type.
                if (model.isNullOrEmpty() || model == "JBL Bar 5.1" || model == "JBL Bar 5.0") {
                    this.add(
                        RNDeviceBean(
                            uuid = service.uuid,
                            ip = service.ip,
                            deviceName = service.serviceName,
                            deviceId=sn,
                            RecordTXT(model)
                        )
                    )
                }
            }
        }
    }

    fun getDeviceListJson(): String {
        // Uses the strict model filter, so services with no model never appear in this JSON.
        val deviceList = getJblBarDevices()
        val json = GsonUtil.parseBeanToJson(deviceList)
        LogManager.logDebug("local_tag", "getDeviceListJson $json")
        return json
    }

    /**
     * Serializes whatever setOperateDevice last stored, including null.
     */
    fun getOperateDeviceJson(): String {
        return GsonUtil.parseBeanToJson(operateDevice)
    }

    val isDeviceOnline: Boolean get() {
        val uuid = operateDevice?.uuid ?: ""
        // Online means only that a service with this uuid is in the current discovery list; no
        // request is made to the device.
        val isOnline = findServiceByUuid(uuid) != null
        LogManager.logDebug("local_tag", "isDeviceOnline: $isOnline $operateDevice")
        return isOnline
    }

}
