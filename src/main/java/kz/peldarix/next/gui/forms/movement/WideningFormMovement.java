/*
 * Static helpers change a Stage's width in 3-pixel steps until it reaches a bound, then run a
 * callback once. When openFlag is true the width shrinks toward initialWidth; when false it grows
 * toward wideningWidth. The Left variants also shift X by each step so the right edge stays put,
 * while the Right variants leave X alone. The move methods tick with a java.util.Timer and post
 * each step through Platform.runLater. The animate methods use an endless Timeline whose handler
 * already runs on the FX thread.
 */
package kz.peldarix.next.gui.forms.movement;

import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.util.Duration;

public class WideningFormMovement {

    /**
     * For the Timer variants: milliseconds before the first tick and between ticks. Each tick
     * posts one runLater step whether or not earlier steps have run yet.
     */
    public static final int DELAY = 100;
    public static final int PERIOD = 1;

    /**
     * Pixels per step; the last step can pass the bound. Growing from 400 toward 500 gives 400,
     * 403, …, 499, then 502 (499 is still below 500), and the next step finds 502 and runs the
     * callback.
     */
    private static final int SIZE_STEP = 3;

    /**
     * The key frame length in milliseconds for the Timeline variants, with one width step per
     * cycle.
     */
    public static final int DURATION_MILLS = 2;


    public interface GuiAction{
        void action();
    }

    public static void moveRight(final Stage stage, final int initialWidth, final int wideningWidth, final boolean openFlag, final GuiAction guiAct) {

        if (stage == null) {
            return;
        }
        // Each call creates its own Timer, whose non-daemon thread lives until timer.cancel()
        // runs.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // The stage is changed on the FX thread. Steps already queued when the bound is
                // reached find this task cancelled, so the callback runs once.
                Platform.runLater(() -> {
                    if (openFlag) {
                        // Shrinking also stops below the bound. From 310 toward 300 the width goes
                        // 307, 304, 301, 298, and then the callback fires.
                        if (stage.getWidth() > initialWidth) {
                            stage.setWidth(stage.getWidth() - SIZE_STEP);
                        } else if (cancel()) {
                            // guiAct must be non-null. It runs on the FX thread.
                            guiAct.action();
                            // cancel() only stops this task; cancelling the Timer also ends its
                            // background thread.
                            timer.cancel();
                        }
                    } else {

                        if (stage.getWidth() < wideningWidth) {
                            stage.setWidth(stage.getWidth() + SIZE_STEP);
                        } else if (cancel()) {
                            guiAct.action();
                            timer.cancel();
                        }

                    }
                });

            }
        }, DELAY, PERIOD);
    }


    public static void moveLeft(final Stage stage, final int initialWidth, final int wideningWidth, final boolean openFlag, final GuiAction guiAct) {


        if (stage == null) {
            return;
        }
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // On the FX thread, as in moveRight.
                Platform.runLater(() -> {
                    if (openFlag) {
                        if (stage.getWidth() > initialWidth) {
                            stage.setWidth(stage.getWidth() - SIZE_STEP);
                            // X moves by the same step the width loses, so x plus width is
                            // unchanged: x 100 with width 400 becomes x 103 with width 397, and
                            // the right edge stays at 500.
                            stage.setX(stage.getX() + SIZE_STEP);
                        } else if (cancel()) {
                            guiAct.action();
                            timer.cancel();
                        }
                    } else {

                        if (stage.getWidth() < wideningWidth) {
                            stage.setWidth(stage.getWidth() + SIZE_STEP);
                            // Growing to the left: the width gains a step and X loses one, keeping
                            // the right edge fixed.
                            stage.setX(stage.getX() - SIZE_STEP);
                        } else if (cancel()) {
                            guiAct.action();
                            timer.cancel();
                        }

                    }
                });

            }
        }, DELAY, PERIOD);
    }

    public static void animateLeft(final Stage stage, final int initialWidth, final int wideningWidth, final boolean openFlag, final GuiAction guiAct) {

        if (stage == null) {
            return;
        }

        final Timeline t = new Timeline();
        // The timeline repeats until the handler calls stop(), which happens only once the bound
        // is reached.
        t.setCycleCount(Timeline.INDEFINITE);


        t.setAutoReverse(false);
        final KeyFrame kf = new KeyFrame(Duration.millis(DURATION_MILLS),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {

                        if (openFlag) {
                            if (stage.getWidth() > initialWidth) {
                                stage.setWidth(stage.getWidth() - SIZE_STEP);
                                stage.setX(stage.getX() + SIZE_STEP);
                            } else {
                                // The callback runs before stop(), on the FX thread; guiAct must
                                // be non-null here too.
                                guiAct.action();
                                t.stop();
                            }
                        } else {

                            if (stage.getWidth() < wideningWidth) {
                                stage.setWidth(stage.getWidth() + SIZE_STEP);
                                stage.setX(stage.getX() - SIZE_STEP);
                            } else {
                                guiAct.action();
                                t.stop();
                            }

                        }
                    }
                });

        t.getKeyFrames().add(kf);
        // play() returns at once, and the width changes over later frames.
        t.play();
    }


    public static void animateRight(final Stage stage, final int initialWidth, final int wideningWidth, final boolean openFlag, final GuiAction guiAct) {

        if (stage == null) {
            return;
        }

        final Timeline t = new Timeline();
        t.setCycleCount(Timeline.INDEFINITE);


        t.setAutoReverse(false);
        final KeyFrame kf = new KeyFrame(Duration.millis(DURATION_MILLS),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {


                        // These are the same shrink and grow rules as moveRight, applied once per
                        // timeline cycle instead of once per Timer tick.
                        if (openFlag) {
                            if (stage.getWidth() > initialWidth) {
                                stage.setWidth(stage.getWidth() - SIZE_STEP);
                            } else {
                                guiAct.action();
                                t.stop();
                            }
                        } else {

                            if (stage.getWidth() < wideningWidth) {
                                stage.setWidth(stage.getWidth() + SIZE_STEP);
                            } else {
                                guiAct.action();
                                t.stop();
                            }

                        }


                    }
                });

        t.getKeyFrames().add(kf);
        t.play();
    }


}
