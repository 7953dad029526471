package app.statistics.model;

/**
 * One statistics event as stored in tb_statistics: its JSON content, the time it was made (ms, as
 * text) and its type ("now" or "delay").
 */
public class EventRecord {
    private String reportContent;
    /**
     * Milliseconds held as text, so sorting by it as text only works while all values have the
     * same number of digits.
     */
    private String reportDate;
    /**
     * Only "now" and "delay" are meant, but the setter accepts any text.
     */
    private String reportType;

    public String getReportContent() {
        return reportContent;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
