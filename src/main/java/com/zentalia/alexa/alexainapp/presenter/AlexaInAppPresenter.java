/*
 * Streams microphone audio to a speaker over a socket and reports progress to an IAlexaInApp
 * listener. connect() asks the speaker for its status through AudioSocketSender, and a FREE reply
 * starts AudioRecorder and sends the header. Each recorded buffer comes back through recordData,
 * goes to the sender and becomes a volume level. disconnect() stops recording, then ends the
 * stream on a new thread, while startSession and stop manage a separate AlexaSession.
 */
package com.zentalia.alexa.alexainapp.presenter;

import android.text.TextUtils;

import app.alexa.core.session.AlexaSession;
import app.alexa.vis.SocketConnector;

public class AlexaInAppPresenter implements RecordCallback {
    private AudioRecorder recorder = new AudioRecorder(this);
    private AudioSocketSender sender = new AudioSocketSender();
    private IAlexaInApp listener;
    private SocketConnector speaker;
    AlexaSession session;

    /**
     * A null or empty speakerIP leaves speaker null, so connect() and disconnect() later report a
     * failure to the listener and return.
     */
    public AlexaInAppPresenter(String speakerIP, IAlexaInApp listener) {
        this.listener = listener;
        if (!TextUtils.isEmpty(speakerIP))
            speaker = new SocketConnector(speakerIP);
    }

    /**
     * Sums the absolute byte values and divides by size: bytes {-3, 5, 1, -1} with size 4 give 10
     * / 4 = 2. Each byte counts alone, not as part of a 16-bit sample.
     */
    private int averageAmplitude(byte[] buf, int size) {
        int amp = 0;
        for (int i = 0; i < size; ++i)
            amp += Math.abs(buf[i]);
        return amp / size;
    }

    private void notifyVolume(int volume) {
        if (listener != null)
            listener.updateVolume(volume);
    }

    private void notifyTransmitStatus(String status) {
        if (listener != null)
            listener.updateTransmitStatus(status);
    }

    public void stop() {
        if (session != null)
            session.stop();
    }

    /**
     * Only the first call creates a session. stop() leaves the field set, so later calls return at
     * once. This listener goes to the session, not to the listener field.
     */
    public void startSession(String tokenUrl,
                       String clientId,
                       int port,
                       IAlexaInApp listener) {
        if (session != null)
            return;
        session = new AlexaSession(tokenUrl, clientId, port, listener);
        session.start();
    }

    public void connect() {
        if (speaker == null) {
            if (listener != null)
                listener.onFail(new Exception("There has no IP for a speaker"));
            return;
        }
        sender.setConnection(speaker);
        sender.listenForResponse(new ResponseListener() {
            @Override
            public void onFree(SocketConnector c) {
                notifyTransmitStatus("FREE");
                //start recording
                recorder.setRecording(true);
                recorder.start();
                //sendHeader here
                sender.sendHeader(c);
            }

            @Override
            public void onBusy(SocketConnector c) {
                notifyTransmitStatus("BUSY");
            }

            @Override
            public void onNoMemory(SocketConnector c) {
                notifyTransmitStatus("NO MEMORY");
            }
        });
    }

    public void disconnect() {
        if (speaker == null) {
            if (listener != null)
                listener.onFail(new Exception("There has no IP for a speaker"));
            return;
        }
        // Clearing the flag ends AudioRecorder's read loop, which then reports recordFinished;
        // stop() also cancels the task.
        recorder.setRecording(false);
        recorder.stop();
        if (null != sender) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sender.finishStream();
                }
            }.start();

        }
    }

    @Override
    public void recordData(byte[] data, int size, int sequence) {
        if (sender != null) {
            sender.sendAudio(data, size, sequence);
            notifyVolume(averageAmplitude(data, size));
        }
    }

    @Override
    public void recordFinished() {
        notifyVolume(0);
        if (listener != null)
            listener.recordFinished();
    }

    @Override
    public void recordStarted() {
        if (listener != null)
            listener.recordStarted();
    }

}
