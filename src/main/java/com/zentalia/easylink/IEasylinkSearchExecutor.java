/*
 * Declares one search method and a shared action string constant.
 */
package com.zentalia.easylink;

public interface IEasylinkSearchExecutor {
    String ACTION_EASY_LINK_OK = "easy link successful";
    void executeEasylinkSearch();
}
