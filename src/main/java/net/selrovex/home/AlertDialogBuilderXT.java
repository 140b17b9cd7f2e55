/*
 * Extends the platform dialog builder so the title, icon and message go into inflated custom
 * layouts instead of the default dialog areas. Both constructors store the context and then build
 * these views, so every setter below writes into view fields that already exist. Each setter
 * returns this builder, so calls can still be chained.
 */
package net.selrovex.home;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AlertDialogBuilderXT extends AlertDialog.Builder{
	
	private TextView mTitle;
	private ImageView mIcon;
	private TextView mMessage;
	private final Context mContext;
	
	public AlertDialogBuilderXT(Context context){
		
		super(context);
		mContext = context;
		CommonConstructor();
	}
	
	public AlertDialogBuilderXT(Context context, int theme){
		super(context, theme);
		mContext = context;
		CommonConstructor();
	}

	/**
	 * Inflates the title layout and installs it as the custom title, then inflates the message
	 * layout and installs it as the dialog's content view. It runs from both constructors, before
	 * any setTitle, setMessage or setIcon call can reach the fields it fills.
	 */
	public void CommonConstructor() {
		final View titleView = View.inflate(mContext, R.layout.alert_dialog_xt_title, null);
		mTitle = (TextView) titleView.findViewById(R.id.alertDialogXtTitle);
		mIcon = (ImageView) titleView.findViewById(R.id.icon);
		this.setCustomTitle(titleView);

		final View messageView = View.inflate(mContext, R.layout.alert_dialog_xt_message, null);
		mMessage = (TextView) messageView.findViewById(R.id.alertDialogXtMessage);
		this.setView(messageView);
	}
	
	/**
	 * Writes straight into the custom title view and does not call the superclass, so the standard
	 * title area stays unused; the message and icon setters below follow the same pattern.
	 */
	@Override
	public AlertDialogBuilderXT setTitle(int textId) {
		mTitle.setText(textId);
		return this;
	}

	@Override
	public AlertDialogBuilderXT setTitle(CharSequence text) {
		mTitle.setText(text);
		return this;
	}

	@Override
	public AlertDialogBuilderXT setMessage(int textId) {
		mMessage.setText(textId);
		return this;
	}

	@Override
	public AlertDialogBuilderXT setMessage(CharSequence text) {
		mMessage.setText(text);
		return this;
	}
	
	@Override
	public AlertDialogBuilderXT setIcon(int drawableId) {
		mIcon.setImageResource(drawableId);
		return this;
	}

	@Override
	public AlertDialogBuilderXT setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon);
		return this;
	}
}
