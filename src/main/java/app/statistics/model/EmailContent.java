package app.statistics.model;

import java.util.List;

/**
 * The mail sent with a log upload, as the EMAIL_MSG parameter carries it:
 * {"items":[{"key":"subject","value":"..."},{"key":"recipients","value":"..."},{"key":"content","value":"..."}]}.
 */
public class EmailContent {
    /**
     * Nothing here defaults items, so a reader must handle it being null.
     */
    private List<EmailItem> items;

    public List<EmailItem> getItems() {
        return items;
    }

    public static class EmailItem {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
