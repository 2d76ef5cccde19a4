package com.calldorado.android.ui.views.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calldorado.util.SnackbarUtils;
import com.calldorado.util.ViewUtils;

public class CalldoradoCustomView extends View {

	public static String TAG = CalldoradoCustomView.class.getCanonicalName();
	private Context calldoradoContext;
	private ViewGroup container;


	public CalldoradoCustomView(Context context) {
		super(context);
	}

	/**
	 * Creates a RelativeLayout with this view's context
	 */
	public RelativeLayout getRelativeViewGroup() {
		return new RelativeLayout(getContext());
	}

	/**
	 * Creates a LinearLayout with this view's context
	 */
	public LinearLayout getLinearViewGroup() {
		return new LinearLayout(getContext());
	}

	/**
	 * Stores a value of a supported type under the given key in the feature config preferences
	 * @param key preference key
	 * @param value Integer, String, Boolean, Long or Float value; other types are not stored
	 */
	public void saveItem(String key, Object value) {
		// Values go into the "feature_config" preferences and are written synchronously with
		// commit; an unsupported type still commits, storing nothing.
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("feature_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof String) {
			editor.putString(key, (String) value);
		}
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);

		editor.commit();
	}

	/**
	 * Reads the value stored under the given key in the feature config preferences
	 * @param key preference key
	 * @param debugKey default value, whose type selects the type read
	 * @return the stored value, or null if the default's type is not supported
	 */
	public Object findItem(String key, Object debugKey) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("feature_config", Context.MODE_PRIVATE);

		// The default's runtime type picks the getter, so a default of the wrong type for a stored
		// key makes the preferences throw a ClassCastException.
		if (debugKey instanceof Integer){
			return sharedPreferences.getInt(key, (Integer) debugKey);
		}
		else if (debugKey instanceof String)
			return sharedPreferences.getString(key, (String) debugKey);
		else if (debugKey instanceof Boolean)
			return sharedPreferences.getBoolean(key, (Boolean) debugKey);
		else if (debugKey instanceof Long)
			return sharedPreferences.getLong(key, (Long) debugKey);
		else if (debugKey instanceof Float)
			return sharedPreferences.getFloat(key, (Float) debugKey);

		return null;
	}


	/**
	 * Return the context as used by Calldorado
	 */
	public Context getCalldoradoContext() {
		return calldoradoContext;
	}

	/**
	 * The context to be assigned to the Calldorado customview object
	 * @param calldoradoContext context to store
	 */
	public void setCalldoradoContext(Context calldoradoContext) {
		this.calldoradoContext = calldoradoContext;
	}

	protected String getPhoneNumber() {
		// The empty-string default makes findItem return a String, so the cast holds even when
		// nothing is stored.
		return (String) findItem("phone_number", "");
	}

	protected String getContactName() {
		return (String) findItem("contact_name", "");
	}

	public void setSnackBarContainer(ViewGroup container){
		this.container = container;
	}

	/**
	 * A snackbar is used only when a container was set; otherwise a short toast is shown.
	 */
	protected void showFeedbackMessage(String errorMsg) {
		if(container != null){
			SnackbarUtils.showSnackbar(getContext(), container, errorMsg);
		}else {
			Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	protected void dismissKeyboard(EditText editText) {
		ViewUtils.hideKeyboard(getContext(), editText);
	}

	protected int convertDpToPixel(int dp) {
		return ViewUtils.dpToPx(dp , getContext());
	}

	/**
	 * Empty lifecycle hooks for subclasses to override as needed.
	 */
	public void executeOnStart(){ }
	public void executeOnStop(){ }
	public void executeOnResume(){ }
	public void executeOnPause(){ }
	public void executeOnDestroy(){ }

}
