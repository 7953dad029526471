package app.statistics.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Firehose PutRecordBatch request: the delivery stream and the records, each one event's JSON
 * in Base64.
 */
public class UploadRequest {
    @SerializedName("DeliveryStreamName")
    private String streamName;
    @SerializedName("Records")
    private List<EventRecord> records;

    public UploadRequest(String streamName) {
        this.streamName = streamName;
    }

    public void setRecords(List<EventRecord> records) {
        this.records = records;
    }

    public static class EventRecord {
        @SerializedName("Data")
        private String data;

        public void setData(String data) {
            this.data = data;
        }
    }
}
