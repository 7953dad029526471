/*
 * Plain mutable holder of four nullable fields, with no generated equals or copy.
 */
package com.galsaza.harmanbar.model

class LPBLEDevice(var name: String?, var mac: String?, var oobe: Int?, var model: String?)
