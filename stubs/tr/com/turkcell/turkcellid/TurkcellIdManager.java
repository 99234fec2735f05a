/*
 * Stand-in for the sign-in SDK (not served by any registry): only the members that the plug-in calls.
 * Its dialog has one text field; what is typed there is handed on as the auth token.
 */
package tr.com.turkcell.turkcellid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class TurkcellIdManager {

	public interface TurkcellIdListener {
		void onTurkcellIdAuthorized(String authToken);
		void onTurkcellIdDialogDismissed();
	}

	private Activity activity;

	public TurkcellIdManager(Activity activity, String appId){
		this.activity = activity;
	}

	public void showLoginDialog(final TurkcellIdListener listener, boolean cancelable){
		final EditText tokenField = new EditText(activity);
		tokenField.setHint("Auth token");
		new AlertDialog.Builder(activity)
			.setTitle("Sign in")
			.setView(tokenField)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTurkcellIdAuthorized(tokenField.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTurkcellIdDialogDismissed();
				}
			})
			.show();
	}
}
