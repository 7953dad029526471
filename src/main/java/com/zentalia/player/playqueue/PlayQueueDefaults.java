/*
 * Declares no members of its own and only inherits DlnaDevicePlayer's static reporting and execute
 * helpers.
 */
package com.zentalia.player.playqueue;

import com.zentalia.player.action.DlnaDevicePlayer;

public class PlayQueueDefaults extends DlnaDevicePlayer {
}
