package com.taldaro.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

class UiUtils {

    /**
     * One colour per attribute of the context's theme; the colour resource at the same index is
     * used when the theme does not set it.
     */
    static int[] resolveColors(Context context, int[] attrs, int[] fallbackColorRes) {
        int[] colors = new int[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            TypedArray values = context.obtainStyledAttributes(new int[]{attrs[i]});
            colors[i] = values.getColor(0, androidx.core.content.ContextCompat.getColor(context, fallbackColorRes[i]));
            values.recycle();
        }
        return colors;
    }

    /**
     * A horizontal bar in the theme's accent colour over its primary colour; any style other than
     * 0 swaps the two.
     */
    static Drawable createProgressDrawable(Context context, int style) {
        int[] colors = resolveColors(context, new int[]{android.R.attr.colorAccent, android.R.attr.colorPrimary},
                new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight});
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                new ColorDrawable(colors[style == 0 ? 1 : 0]),
                new ClipDrawable(new ColorDrawable(colors[style == 0 ? 0 : 1]), Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * The app ships one theme, so every index gives it.
     */
    static int resolveStyle(int themeIndex) {
        return R.style.AppTheme;
    }

    /**
     * The app's external music folder, created when missing.
     */
    static String getDownloadPath(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * One label per download source, in the stored order.
     */
    static String[] getSourceOptions(Context context) {
        int[] ids = SourceRegistry.getSourceIds(context);
        String[] options = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            options[i] = String.valueOf(ids[i]);
        }
        return options;
    }

    static Uri getUriForFile(Context context, File file) {
        return androidx.core.content.FileProvider.getUriForFile(context,
                context.getPackageName() + LocalizedStrings.resolve(context, R.string.provider_suffix), file);
    }

    static void hideKeyboard(Context context) {
        if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }
    }

    static void refreshAdapter(RecyclerView.Adapter adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    static void refreshItem(RecyclerView.Adapter adapter, int position) {
        if (adapter != null && position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Shows the title and no up button on an AppCompat action bar.
     */
    static void setupActionBar(Activity activity) {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayShowTitleEnabled(true);
                bar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * duration 0 is the short length, any other value milliseconds. With actionText the bar gets
     * an action: the listener, or dismissing the bar when there is none.
     */
    static void showSnackbar(View view, String text, int duration, String actionText, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        final com.google.android.material.snackbar.Snackbar snackbar = com.google.android.material.snackbar.Snackbar
                .make(view, text, duration == 0 ? com.google.android.material.snackbar.Snackbar.LENGTH_SHORT : duration);
        if (actionText != null) {
            snackbar.setAction(actionText, listener != null ? listener : v -> snackbar.dismiss());
        }
        snackbar.show();
    }
}
