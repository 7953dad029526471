package app.statistics.model;

/**
 * Firehose's answer to PutRecordBatch; the SDK only needs to know it arrived.
 */
public class UploadResult {
}
