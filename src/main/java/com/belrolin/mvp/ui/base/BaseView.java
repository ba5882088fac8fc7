package com.belrolin.mvp.ui.base;

// What every screen offers: a blocking loader and an error dialog.
public interface BaseView {
    void showLoading();

    void hideLoading();

    void showErrorMessage(String message);

    void showErrorMessage(String message, OnErrorHandleCallback onErrorHandleCallback);

    void showErrorMessage(String message, OnErrorHandleCallback onErrorHandleCallback,
                          OnPositiveButtonCallback onPositiveButtonCallback, String negativeText, String positiveText);

    // Runs when the error dialog is closed, by any button or by back.
    interface OnErrorHandleCallback {
        void onErrorCallback();
    }

    interface OnPositiveButtonCallback {
        void onPositiveButtonClick();
    }
}
