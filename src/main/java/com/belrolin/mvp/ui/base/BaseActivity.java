/*
 * Gives each screen one shared, non-cancelable progress dialog and a configurable error alert.
 * Both are built and shown inside runOnUiThread, so request callbacks can call them directly. The
 * loader is created the first time it is needed and then reused, and onDestroy dismisses it so it
 * does not outlive the window. Every error overload ends up in the five-argument form, which fills
 * in defaults for an empty message or empty button text.
 */
package com.belrolin.mvp.ui.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrolin.mvp.retrofit.ResponseResolver;

// Base of the app's screens: loader and error dialogs, callable from any thread.
public class BaseActivity extends AppCompatActivity implements BaseView {
    private Dialog loadingDialog;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.lanviza.library.utils.Checks.init(this);
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // A finishing activity gets no dialog, because its window is going away.
            if (isFinishing()) return;
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(new ProgressBar(this));
                loadingDialog.setCancelable(false);
                Window window = loadingDialog.getWindow();
                if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Repeated showLoading calls do not stack. There is one dialog and no counter, so a
            // single hideLoading closes it however many shows came before.
            if (!loadingDialog.isShowing()) loadingDialog.show();
        });
    }

    @Override
    public void hideLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        });
    }

    @Override
    public void showErrorMessage(String message) {
        showErrorMessage(message, null);
    }

    @Override
    public void showErrorMessage(String message, OnErrorHandleCallback onErrorHandleCallback) {
        // The defaults are no positive-button callback, no negative button (the text is empty) and
        // an OK button.
        showErrorMessage(message, onErrorHandleCallback, null, "", "OK");
    }

    @Override
    public void showErrorMessage(String message, OnErrorHandleCallback onErrorHandleCallback,
                                 OnPositiveButtonCallback onPositiveButtonCallback, String negativeText, String positiveText) {
        runOnUiThread(() -> {
            if (isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(TextUtils.isEmpty(message) ? ResponseResolver.DEFAULT_ERROR : message)
                    .setPositiveButton(TextUtils.isEmpty(positiveText) ? "OK" : positiveText, (dialog, which) -> {
                        if (onPositiveButtonCallback != null) onPositiveButtonCallback.onPositiveButtonClick();
                    });
            // The negative button has no listener of its own. Pressing it only closes the dialog,
            // which still fires the dismiss callback.
            if (!TextUtils.isEmpty(negativeText)) builder.setNegativeButton(negativeText, null);
            AlertDialog dialog = builder.create();
            // The callback is set on dismiss rather than on a button, so onErrorCallback runs
            // however the dialog closes. After a positive click, it runs after
            // onPositiveButtonClick.
            dialog.setOnDismissListener(d -> {
                if (onErrorHandleCallback != null) onErrorHandleCallback.onErrorCallback();
            });
            dialog.show();
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses a loader that is still showing before the activity is torn down.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        super.onDestroy();
    }
}
