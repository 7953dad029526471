/*
 * Records 16 kHz mono 16-bit PCM from the microphone on an AsyncTask and hands each buffer to a
 * RecordCallback. start() launches a task only when none is held. The loop reads only while the
 * recording flag is set, so setRecording(true) must come before start(), and setRecording(false)
 * ends the loop. The callback hears recordStarted, then recordData for each read, then
 * recordFinished.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

public class AudioRecorder {
    private RecordTask task = null;
    private RecordCallback callback;
    private boolean recording = false;

    AudioRecorder(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * An AsyncTask can run only once, so stop() drops the task and the next start() builds a new
     * one.
     */
    void start() {
        if (task == null) {
            task = new RecordTask();
            task.execute();
        }
    }

    void setRecording(boolean recording) {
        this.recording = recording;
    }

    void stop() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    private class RecordTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            AudioRecord audioRecord = null;
            try {
                int minBuffSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffSize);

                // One buffer of minBuffSize bytes is reused for every read, so a callback must use
                // the data before recordData returns.
                byte[] buffer = new byte[minBuffSize];
                Log.i("AlexaRecord", "startRecording: " + System.currentTimeMillis());
                audioRecord.startRecording();
                Log.i("AlexaRecord", "after startRecording: " + System.currentTimeMillis());

                if (callback != null)
                    callback.recordStarted();

                int sampleSize;
                // Sequence numbers start at 1 and rise by one per read. sampleSize is passed on
                // exactly as read returned it, so it can be below buffer.length.
                int recordCount = 1;
                while (recording) {
                    sampleSize = audioRecord.read(buffer, 0, buffer.length);
                    if (callback != null)
                        callback.recordData(buffer, sampleSize, recordCount);
                    publishProgress(recordCount);
                    recordCount++;
                }
                audioRecord.stop();
                Log.i("AlexaRecord", "stopRecording: " + System.currentTimeMillis());

                if (callback != null)
                    callback.recordFinished();

            } catch (Exception e) {
                // A failure is only logged, and recordFinished is then not called.
                e.printStackTrace();
                Log.i("AlexaRecord", "Exception: " + e.getLocalizedMessage());
            } finally {
                // release also stops a recording that an exception left running
                if (audioRecord != null)
                    audioRecord.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

    }
}
