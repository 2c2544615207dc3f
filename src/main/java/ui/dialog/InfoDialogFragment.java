/*
 * Shows one of several fixed alert dialogs, chosen by the integer "_id" in the fragment's
 * arguments, and routes every button press to the single listener given to newInstance.
 * onCreateDialog builds an AlertDialog on a Holo dialog theme and fills in the message, title,
 * WebView page and buttons for that id. An unknown id, missing arguments, or an absent or
 * finishing activity falls back to the default dialog.
 */
package ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.norrator.getweatherAPP.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class InfoDialogFragment extends DialogFragment {
	
	/** Listener for every button of the dialog. */
	private DialogInterface.OnClickListener clickListener = null;
		
	public static InfoDialogFragment newInstance(Bundle args, DialogInterface.OnClickListener listener) {
		
		InfoDialogFragment fragment = new InfoDialogFragment();
		// One listener serves all the buttons, and its onClick receives the button constant
		// (BUTTON_NEUTRAL, BUTTON_POSITIVE or BUTTON_NEGATIVE) to tell them apart.
		fragment.clickListener = listener;

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated without its listener, its buttons would report to no one, so it closes; the
		// screens that wait for an answer ask again when they start.
		if (clickListener == null) dismissAllowingStateLoss();
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Reference<Activity> activity = new WeakReference<>(getActivity());

        Bundle arg = getArguments();
        // This guard returns the base dialog before any builder work when the arguments are
        // missing or the activity is gone or finishing.
        if (arg == null || activity.get() == null || activity.get().isFinishing())
        	return super.onCreateDialog(savedInstanceState);

    	int id = arg.getInt("_id");
    	// Wrapping the activity in Theme_Holo_Dialog styles the AlertDialog independently of the
    	// activity's own theme.
    	ContextThemeWrapper ctw = new ContextThemeWrapper(activity.get(), android.R.style.Theme_Holo_Dialog);
		AlertDialog alert = new AlertDialog.Builder(ctw).create();

    	switch (id) {
	    	case 777:

				alert.setMessage(activity.get().getString(R.string.description_request_permission_location));
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), clickListener);
				return alert;

	    	case 778:

				alert.setMessage(activity.get().getString(R.string.description_request_permission_notification));
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), clickListener);
				return alert;

	    	case 779:

				// Ids 779 and 999 build the same terms dialog and differ only in the asset page
				// loaded into the WebView.
				WebView tos = new WebView(activity.get());
				tos.loadUrl("file:///android_asset/raintos.html");

				alert.setTitle(activity.get().getString(R.string.title_term_of_service));
				alert.setView(tos);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.get().getString(R.string.agree), clickListener);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.get().getString(R.string.disagree), clickListener);

	            return alert;
	            
	    	case 999:

				WebView wv = new WebView(activity.get());
				wv.loadUrl("file:///android_asset/tos.html");

				alert.setTitle(activity.get().getString(R.string.title_term_of_service));
				alert.setView(wv);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.get().getString(R.string.agree), clickListener);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.get().getString(R.string.disagree), clickListener);

	            return alert;

	    	case 9997:
	            
	            String msg = getArguments().getString("_message");
        		// Without "_button_amount" the count defaults to 1, which gives a single neutral
        		// OK button. Any value other than 1 or 2, such as 0 or 3, leaves the dialog with
        		// no buttons.
        		int bNum = getArguments().getInt("_button_amount", 1);

				alert.setMessage(msg);
		
				// The title is set only for a non-empty string, so a missing or empty "_title"
				// leaves the dialog untitled.
				if (arg.get("_title") != null && !TextUtils.isEmpty(arg.getString("_title")))
					alert.setTitle(arg.getString("_title"));

				// one button: neutral OK; two buttons: OK and cancel
				if (bNum == 1)
					alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), clickListener);
				if (bNum == 2) {
					alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), clickListener);
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), clickListener);
				}
	            return alert;

	    	case 9998:

				WebView about = new WebView(activity.get().getApplicationContext());
				about.loadUrl("file:///android_asset/about_tw.htm");

				alert.setTitle(R.string.str_dialog_title);
				alert.setView(about);
				// The about dialog has only a positive button, so BUTTON_POSITIVE is the only
				// value the listener can receive from it.
				alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.get().getString(R.string.str_done), clickListener);

	            return alert;

    	}

        // Ids not matched above, such as 0 when "_id" is absent, fall through to the default
        // dialog.
        return super.onCreateDialog(savedInstanceState);
    }
}
