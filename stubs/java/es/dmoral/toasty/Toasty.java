package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: each kind of
 * toast is a plain android.widget.Toast with the text. Without the queue, a new toast cancels the
 * one before it.
 */
public class Toasty {
    private static Toast last;

    public static Toast normal(Context context, CharSequence message) {
        if (!Config.instance.allowQueue && last != null) {
            last.cancel();
        }
        last = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        return last;
    }

    public static Toast success(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast error(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast warning(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static Toast info(Context context, CharSequence message) {
        return normal(context, message);
    }

    public static class Config {
        private static final Config instance = new Config();
        private boolean allowQueue = true;

        public static Config getInstance() {
            return instance;
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
        }
    }
}
