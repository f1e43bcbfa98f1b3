package com.tencent.qqxlzhangqu;

/**
 * Caption followed by the remaining or elapsed time, stepped by GLLib.frameTime on every onKey
 * call.
 */
public class CTimer
    extends CStringItem
{
    private int direction;      // 0=countdown, 1=countup
    private int unit;
    private int style2;
    private long totalMillis;   // total time in milliseconds
    private long currentMillis; // elapsed/remaining time in milliseconds
    private int format;         // time format index
    private String endText;     // text shown when timer expires
    private String baseText;    // caption shown before the time

    CTimer() {
    }

    CTimer(short[] data, CForm parent) {
        setForm(parent);
        loadData(data);
    }

    /**
     * Ticks the timer.
     * Increment/decrement currentMillis by the frame interval,
     * and check for completion.
     */
    @Override
    public void onKey(int keyAction) {
        super.onKey(keyAction);
        // The limit is checked before each step, so the value can pass it by up to one frame. With
        // 50 ms left and a 66 ms frame it reaches -16, and the next call clamps it to 0 and
        // finishes.
        if (direction == 0) {
            // Countdown: subtract
            if (currentMillis <= 0L) {
                currentMillis = 0L;
                // Once finished, every later call repeats onFinished and skips refreshText, so the
                // end text stays shown.
                onFinished();
                return;
            }
            currentMillis -= GLLib.frameTime;
        } else if (direction == 1) {
            // Countup: add
            if (currentMillis >= totalMillis) {
                currentMillis = totalMillis;
                onFinished();
                return;
            }
            currentMillis += GLLib.frameTime;
        }
        refreshText();
    }

    /**
     * Sets the total time in seconds.
     */
    public void setTotalSeconds(int seconds) {
        // Multiplying as long keeps values above about 2,147,483 seconds from overflowing int.
        totalMillis = (long) seconds * 1000L;
    }

    /**
     * Formats the current time based on the format index.
     */
    public String formatTime() {
        if (format == 0) {
            // Seconds are truncated, so 1999 ms shows as 1.
            return CGame.formatTimeShort((int) (currentMillis / 1000L));
        }
        if (format == 1) {
            return CGame.formatTimeLong((int) (currentMillis / 1000L));
        }
        // Any other format shows no time.
        return "";
    }

    /**
     * Resets the timer to its start position.
     */
    public void reset() {
        if (direction == 0) {
            // Countdown: start at total
            currentMillis = totalMillis;
        } else if (direction == 1) {
            // Countup: start at 0
            currentMillis = 0L;
        }
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public void setEndText(String text) {
        endText = text;
    }

    @Override
    public void loadData(short[] data) {
        super.loadData(data);
        baseText = super.getCaption();

        direction = data[25];
        format = data[26];
        // total duration in milliseconds
        totalMillis = (long) data[27] * 1000L;
        unit = data[28];
        style2 = data[29];
        if (data[30] >= 0) {
            endText = CGame.getString(data[30]);
        }
        reset();
    }

    /**
     * Called when the timer finishes: shows the end text if set.
     */
    private void onFinished() {
        if (!CGame.isEmpty(endText)) {
            setTitle(endText);
        }
    }

    /**
     * Refreshes the displayed text.
     */
    private void refreshText() {
        // Without a caption, only the time is shown.
        if (CGame.isEmpty(baseText)) {
            setTitle(formatTime());
        } else {
            setTitle(baseText + " " + formatTime());
        }
    }
}
