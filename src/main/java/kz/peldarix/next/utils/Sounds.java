/*
 * Plays short sound files one at a time on a background daemon thread, started together with the
 * lazily created singleton. play puts a file name on a queue of up to 100 entries, skipping it
 * while muted or when the same name is already waiting. The thread waits 2 seconds, takes the next
 * name and starts a new MediaPlayer for that file in the sounds folder of the working directory.
 */
package kz.peldarix.next.utils;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public class Sounds implements Runnable {
    private static String SOUNDS_PATH = System.getProperty("user.dir") + File.separator + "sounds";

    public static final String BUY = "buy.mp3";
    public static final String REJECT = "reject.mp3";
    public static final String SELL = "sell.mp3";
    public static final String DEAL = "deal.mp3";
    public static final String OPEN_TRADE = "open_trade.mp3";

    private static Sounds instance;

    public static Sounds getInstance() {
        if (instance == null) {
            instance = new Sounds();
            instance.start();
        }
        return instance;
    }

    private BlockingQueue<String> queue = new ArrayBlockingQueue<>(100);
    private boolean isMute;

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    private Media getSound(String soundName) {
        File file = new File(SOUNDS_PATH + File.separator + soundName);
        String path = file.toURI().toString();
        return new Media(path);
    }

    public void play(String soundName) {
        try {
            // When the queue is full, put blocks the caller until the player thread takes an
            // entry.
            if (!isMute && !queue.contains(soundName)) {
                queue.put(soundName);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Sleeping before each take starts consecutive sounds at least 2 seconds apart.
                Thread.sleep(2000);
                Media media = getSound(queue.take());
                if (media != null) {
                    MediaPlayer mediaPlayer = new MediaPlayer(media);
                    mediaPlayer.play();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void start() {
        Thread t = new Thread(this, "SoundThread");
        // As a daemon, this thread never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }
}
