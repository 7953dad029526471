/*
 * Mutable holder for the four values setAuthCode writes into the device command.
 */
package com.galsaza.harmanbar.model.alexa

class AuthCodeBean {
    var authCode : String?=null
    var codeVerifier : String?=null
    var redirectUri : String?=null
    var clientId : String?=null
}
