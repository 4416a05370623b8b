package fr.drarinex.tools;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * This class is used to facilitate the manipulation of UI widgets
 */
public class WidgetTools {

    /**
     * Set text in a widget with a view
     *
     * @param view
     * @param id
     * @param message
     */
    public static void setText(View view, int id, String message) {
        if (view == null)
            return;
        TextView textView = view.findViewById(id);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Set text in a widget with a view
     *
     * @param view
     * @param message
     */
    public static void setText(View view, String message) {
        if (view == null)
            return;
        TextView textView = (TextView) view;
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Set text in a widget with an activity
     *
     * @param activity
     * @param id
     * @param message
     */
    public static void setText(Activity activity, int id, String message) {
        if (activity == null)
            return;
        TextView textView = activity.findViewById(id);
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Invisible an UI component
     *
     * @param view
     */
    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Diplay an UI component
     *
     * @param view
     */
    public static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

}
