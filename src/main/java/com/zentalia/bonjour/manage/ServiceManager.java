/*
 * Keeps a process-wide map from service name to service. Every access locks on the class, so calls
 * from different threads are serialized.
 */
package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceManager {

    private static Map<String, ZentaLiaService> serviceMap = new HashMap<String, ZentaLiaService>();

    public static void add(String serviceName, ZentaLiaService service) {
        synchronized (ServiceManager.class) {
            // Adding a name that is already present replaces its earlier service.
            serviceMap.put(serviceName, service);
        }
    }

    public static void clear() {
        synchronized (ServiceManager.class) {
            serviceMap.clear();
        }
    }

    public static ZentaLiaService get(String serviceName) {
        synchronized (ServiceManager.class) {
            return serviceMap.get(serviceName);
        }
    }

    public static List<ZentaLiaService> getAll() {
        synchronized (ServiceManager.class) {
            // Builds a new list while holding the lock, so callers can iterate the result without
            // racing later adds or removes. Order follows HashMap iteration and is not fixed.
            Set<Map.Entry<String, ZentaLiaService>> entrys = serviceMap.entrySet();
            List<ZentaLiaService> services = new ArrayList<>();
            for (Map.Entry<String, ZentaLiaService> entry : entrys) {
                ZentaLiaService service = entry.getValue();
                services.add(service);
            }
            return services;
        }
    }

    public static void remove(String serviceName) {
        synchronized (ServiceManager.class) {
            serviceMap.remove(serviceName);
        }
    }

}
