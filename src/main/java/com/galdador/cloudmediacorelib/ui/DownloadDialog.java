/*
 * Shows download progress in a dialog that has only a cancel button. Callers push a percentage, a
 * downloaded count and a total count, and each setter rewrites the message from all three stored
 * values. The percentage also drives the progress bar, whose range is set separately. Dismissing
 * resets every counter.
 */
package com.galdador.cloudmediacorelib.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudmediacorelib.R;

public class DownloadDialog extends QuestionDialog {
	private ProgressBar mProgressBar = null;
	private int mDownloadedItems = 0;
	private int mDownloadProgressTotalItems = 0;
	private int mDownloadProgress = 0;

	public DownloadDialog(Context context) {
		super(context);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar_download);
	}
	
	@Override
	protected void initial(boolean ConfirmOnly) {
		setContentView(R.layout.dialog_download);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage = (TextView) findViewById(R.id.dialog_text_message);
        mButtonRight = null;
        mButtonLeft = (Button) findViewById(R.id.dialog_button_cancel);
        
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        if(mProgressBar != null)
        	mProgressBar.setProgress(0);
	}
	
	@Override
	public void dismiss() {
		// Counters are cleared after the parent dismiss, and the message and bar are redrawn as
		// "0% (0/0)" so a reused dialog starts clean.
		super.dismiss();
		mDownloadedItems = 0;
		mDownloadProgressTotalItems = 0;
		mDownloadProgress = 0;
		setDialogMessage();
		if(mProgressBar != null)
			mProgressBar.setProgress(mDownloadProgress);
	}

	/**
	 * The value is printed as a percentage in the message, while the bar reads it against the
	 * maximum given to setProgressMaxValue.
	 */
	public void setProgressValue(int progressValue) {		
		mDownloadProgress = progressValue;
		if(mProgressBar != null)
			mProgressBar.setProgress(mDownloadProgress);
		
		setDialogMessage();
	}
	
	public void setProgressMaxValue(int progressMaxValue) {		
		if(mProgressBar != null)
			mProgressBar.setMax(progressMaxValue);
	}
	
	public void setDownloadProgress(int downloadedItems) {	
		mDownloadedItems = downloadedItems;
		setDialogMessage();
	}
	
	public void setDownloadProgressTotalItems(int totalItems) {	
		mDownloadProgressTotalItems = totalItems;
		setDialogMessage();
	}
	
	/**
	 * Example: progress 40 with 2 of 5 items done gives "40% (2/5)".
	 */
	private void setDialogMessage() {
		mMessage.setText(mDownloadProgress + "%" + " (" + mDownloadedItems + "/" + mDownloadProgressTotalItems + ")");
	}

	@Override
	public void setDialogRightBtnText(int buttonOkResId) {
		// Do nothing. Always use "Cancel" button.		
	}
}
