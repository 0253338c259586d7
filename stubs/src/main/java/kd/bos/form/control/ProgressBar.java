// Stand-in for the host platform: a progress bar; once started, the client polls it (tick) until it shows 100.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getProgress() {
        return progress;
    }

    /** One poll of the client while the bar runs: the listeners set the progress; at 100 the bar stops. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this, progress);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        progress = event.getProgress();
        running = progress < 100;
    }
}
