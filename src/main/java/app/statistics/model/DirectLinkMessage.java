package app.statistics.model;

/**
 * One step of a direct-link (Wi-Fi setup) flow; the same fields as a BLE step, kept in
 * tb_model_direct.
 */
public class DirectLinkMessage extends CommandMessage {
}
