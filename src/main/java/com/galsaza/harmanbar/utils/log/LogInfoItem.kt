package com.galsaza.harmanbar.utils.log

/**
 * A feedback to send with the app's logs: the app it is about, and the user's subject, e-mail and comment.
 */
class LogInfoItem {
    var appName: String? = null
    /**
     * LogUploader sends a null field as empty text rather than leaving it out.
     */
    var subject: String? = null
    var email: String? = null
    var desc: String? = null
}
