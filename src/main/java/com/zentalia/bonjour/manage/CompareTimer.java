/*
 * A Timer that also carries a list of services still waiting for confirmation. Its methods
 * synchronize on the timer instance, so callers that share one instance see consistent list
 * updates.
 */
package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.List;
import java.util.Timer;

public class CompareTimer extends Timer {

    private final List<ZentaLiaService> services;

    public CompareTimer(List<ZentaLiaService> services) {
        this.services = services;
    }

    public synchronized List<ZentaLiaService> getUnConfirmedServices() {
        // Returns the same list held by this timer, not a copy, so changes made through it bypass
        // this lock.
        return services;
    }

    public synchronized boolean isEmpty() {
        return services.size() == 0;
    }

    public synchronized ZentaLiaService remove(ZentaLiaService serviceInfo) {
        if (services != null) {
            // Scans from the end, so if several entries share a name, the one nearest the end is
            // removed. Only that one entry is removed.
            for (int i = services.size() - 1; i >= 0; i--) {
                ZentaLiaService unConfirmedService = services.get(i);
                if (unConfirmedService != null && unConfirmedService.getServiceName() != null
                        && unConfirmedService.getServiceName().equals(serviceInfo.getServiceName())) {
                    return services.remove(i);
                }
            }
        }
        // Also returned when the list is null or no entry's name equals the given service's name.
        return null;
    }
}
