/*
 * Keeps one UartPresenter per uuid and owns their lifetime: any presenter that is replaced,
 * removed or cleared is closed here. All access locks on the class.
 */
package com.zentalia.bonjour.manage;

import com.zentalia.bonjour.presenter.UartPresenter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UartManager {

    private static Map<String, UartPresenter> uartMap = new HashMap<>();

    public static void add(String uuid, UartPresenter uart) {
        synchronized (UartManager.class) {
            UartPresenter _old = uartMap.put(uuid, uart);
            // Replacing an entry closes the old presenter, so two presenters for one uuid never
            // stay open. Re-adding the same instance would close the presenter just stored.
            if (_old != null) _old.close();
        }
    }

    public static void clear() {
        synchronized (UartManager.class) {
            Set<Map.Entry<String, UartPresenter>> entrys = uartMap.entrySet();
            for (Map.Entry<String, UartPresenter> entry : entrys) {
                // Every presenter is closed before the map is emptied.
                entry.getValue().close();
            }
            uartMap.clear();
        }
    }

    public static UartPresenter get(String uuid) {
        synchronized (UartManager.class) {
            // Lookup only; the presenter stays registered and open.
            return uartMap.get(uuid);
        }
    }

    public static void remove(String uuid) {
        synchronized (UartManager.class) {
            UartPresenter _uart = uartMap.remove(uuid);
            if (_uart != null) _uart.close();
        }
    }
}
