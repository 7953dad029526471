package app.statistics.model;

/**
 * One step of a BLE connection flow. The steps are kept in tb_model (module, level, payload) and
 * sent as the payload of the flow's result event.
 */
public class CommandMessage {
    /**
     * Plain strings with no defaults. Each field stays null until its setter runs, so readers must
     * allow null.
     */
    private String module;
    private String level;
    private String command;
    private String timestamp;
    private String data;
    private String payload;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /** A JSON object in text form, e.g. {"version":"1.0"} for the "version" command. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
