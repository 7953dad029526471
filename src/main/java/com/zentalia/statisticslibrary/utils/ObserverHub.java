/*
 * Process-wide singleton Observable that broadcasts CommandEvent objects to registered observers,
 * and that also keeps a name-to-observer map of the registrations.
 */
package com.zentalia.statisticslibrary.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import app.statistics.model.CommandEvent;

/**
 * 观察者枢纽,统一由该类完成通知
 */
public class ObserverHub extends Observable {

    /**
     * Filled only by registerObserver; removeObserver and removeAllObservers change the
     * Observable's own list, not this map.
     */
    private Map<String,Observer> observers = new HashMap<>();

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily and only once.
     */
    private static class InstanceHolder{
        public static ObserverHub INSTANCE = new ObserverHub();
    }

    public static ObserverHub getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public Map<String,Observer> getObservers(){
        return observers;
    }

    /**
     * 移除所有观察者
     */
    public void removeAllObservers(){
        this.deleteObservers();
    }

    private ObserverHub(){
    }

    public void notifyEvent(CommandEvent data){
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards, so every event needs this call first.
        this.setChanged();
        this.notifyObservers(data);
    }

    /**
     * 移除观察者
     * @param ob
     */
    public void removeObserver(Observer ob){
        this.deleteObserver(ob);
    }

    /**
     * 添加观察者
     * @param name 观察者的名称
     * @param ob 观察者
     */
    public void registerObserver(String name,Observer ob){
        // Observable ignores an observer that was already added, while the map replaces any
        // earlier observer registered under the same name.
        this.addObserver(ob);
        observers.put(name,ob);
    }

}
