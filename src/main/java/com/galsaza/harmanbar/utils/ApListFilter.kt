/*
 * Reduces a scanned access-point list to one entry per SSID. The JSON is read into ApListResult,
 * and entries with a null or all-zero hex SSID are dropped. Each SSID group then keeps its
 * strongest-signal entry, with a decoded display name, before the result is written back to JSON.
 */
package com.galsaza.harmanbar.utils

import com.blankj.utilcode.util.ConvertUtils
import com.galsaza.harmanbar.model.ApListResult
import com.galsaza.harmanbar.utils.log.LogManager

object ApListFilter {

    fun filterApListToJson(apListJson: String?): String {
        val inBean = GsonUtil.parseJsonToBean(apListJson, ApListResult::class.java)
        val outBean = filterApList(inBean)
        return GsonUtil.parseBeanToJson(outBean)
    }

    fun decodeHex(ssidHex: String?): String {
        // If the hex conversion throws, an empty byte array is used, so the decoded name is an
        // empty string rather than an error.
        val bytes = try {
            ConvertUtils.hexString2Bytes(ssidHex)
        } catch (e: Exception) {
            ByteArray(0)
        }
        return String(bytes)
    }

    fun filterApList(inResult: ApListResult?): ApListResult? {
        val outList = mutableListOf<ApListResult.ApList>()

        inResult?.aplist
            ?.filterNot { it.ssid?.matches("0*".toRegex()) ?: true }
            ?.groupBy { it.ssid }
            ?.values
            ?.forEach {
                // The comparator puts the strongest signal first, so "-40" comes before "-70". An
                // rssi that is not numeric becomes null and sorts last.
                val sortAp = it.sortedWith(RssiComparator())
                if (sortAp.isNotEmpty()) {
                    val ap = sortAp[0]
                    ap.ssidShow = decodeHex(ap.ssid)
                    outList.add(ap)
                }
            }

        // This counts entries removed both by filtering and by deduplication, and it is 0 when the
        // input is null.
        val removeSize = (inResult?.aplist?.size ?: 0) - outList.size
        LogManager.logDebug("LogTag", "filterApList removeSize: $removeSize")

        return ApListResult(inResult?.res, outList)
    }

    private class RssiComparator : Comparator<ApListResult.ApList> {
        override fun compare(o1: ApListResult.ApList, o2: ApListResult.ApList): Int {
            return compareValues(o2.rssi?.toIntOrNull(), o1.rssi?.toIntOrNull())
        }
    }
}
