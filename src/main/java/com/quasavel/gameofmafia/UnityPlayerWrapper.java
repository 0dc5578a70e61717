/*
 * Extends the Unity player view so it can act as a text editor for the soft keyboard. showKeyboard
 * makes the view and its first child focusable, stores an Android input type built from the
 * requested options, and asks the input method to show. The input method then calls
 * onCreateInputConnection, which hands over that type and a new CustomInputConnection.
 * hideKeyboard, and a Back release while visible, undo the focus and hide the keyboard, with
 * keyboardVisible gating both. The keyboard height changes only when UpdateKeyboardHeight is
 * called.
 */
package com.quasavel.gameofmafia;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerWrapper extends UnityPlayer {
	public static final String TAG = "UnityPlayerWrapper";
	private EditorInfo editorInfo;
	private int contentHeight = 0;
	private int keyboardHeight = 0;
	
	/**
	 * Stays -1 until a keyboard is first shown; onCreateInputConnection copies whatever value it
	 * holds.
	 */
	private int inputType = -1;
	private boolean keyboardVisible = false;
	
	// Maps the keyboard type index and option flags to an Android input type
	private int convertInputType(int keyboardType, boolean autocorrection, boolean multiline, boolean secure) {
		// Option flags are OR'ed first and the class from the table last. For example,
		// keyboardType 1 with autocorrection gives TYPE_CLASS_TEXT | CAP_SENTENCES | AUTO_CORRECT
		// | NO_SUGGESTIONS.
		int InputType = 0;
		if (autocorrection)
			InputType |= EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
		if (multiline)
			InputType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
		if (secure)
			InputType |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
		// No-suggestions is set in every case, whatever autocorrection says.
		InputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// An index outside 0..7 adds no class bits, which leaves only the flag bits.
		if (keyboardType >= 0 && keyboardType <= 7) {
			int types[] = {
				EditorInfo.TYPE_CLASS_TEXT,
				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES,
				EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL,
				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI,
				EditorInfo.TYPE_CLASS_NUMBER,
				EditorInfo.TYPE_CLASS_PHONE,
				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME,
				EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS };
			InputType |= types[keyboardType];
		}
		return InputType;
	}

	public UnityPlayerWrapper(ContextWrapper contextWrapper) {
		super(contextWrapper);
	}

	private View GetSurface() {
		// The first child is treated as the rendering surface; the result is null when there are
		// no children.
		return getChildCount() == 0 ? null : getChildAt(0);
	}
	
	/**
	 * Applies the same focusable state to the wrapper and, when present, to its surface child.
	 */
	private void toggleFocusable(boolean enable) {
		setFocusable(enable);
		setFocusableInTouchMode(enable);
		View surface = GetSurface();
		if (surface != null) {
			surface.setFocusable(enable);
			surface.setFocusableInTouchMode(enable);
		}
	}

	public void UpdateKeyboardHeight() {
		Rect r = new Rect();
		getWindowVisibleDisplayFrame(r);
		View rv = getRootView(); 
		// Scales the root height to the visible frame's width, then subtracts the visible height.
		// For example, a 1080x2340 root with a frame 1080 wide and 1500 high gives 2340*1080/1080
		// - 1500 = 840. The math is integer, with multiplication before division, and a zero root
		// width throws ArithmeticException.
		this.keyboardHeight = (rv.getHeight() * r.width() / rv.getWidth()) - r.height();
		Log.w(TAG, "localRect: " + r.toString() + " keyboardHeight: " + this.keyboardHeight + " rootViewHeight: " + getRootView().getHeight());
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// A Back release is consumed only while the keyboard is marked visible; otherwise it goes
		// to normal handling.
		if (keyboardVisible && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			hideKeyboard();
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		Log.w(TAG, "onCheckIsTextEditor");
		// Returning true lets the input method treat this view as a text editor.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		Log.w(TAG, "onCreateInputConnection: inputType=" + inputType);
		// Hints, labels and IME options are cleared and no initial selection is given, so only the
		// stored inputType reaches the keyboard. Each call builds a new connection, which also
		// replaces CustomInputConnection.Instance.
		editorInfo.actionLabel = null;
		editorInfo.hintText = null;
		editorInfo.initialCapsMode = 0;
		editorInfo.initialSelStart = -1;
		editorInfo.initialSelEnd = -1;
		editorInfo.label = null;
		editorInfo.imeOptions = 0;
		editorInfo.inputType = inputType;
		this.editorInfo = editorInfo;
		return new CustomInputConnection(this, false);
	}
	
	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	public void hideKeyboard() {
		// Does nothing when the keyboard is not marked visible. HIDE_IMPLICIT_ONLY leaves a
		// keyboard on screen if it was shown explicitly.
		if (keyboardVisible) {
			keyboardVisible = false;
			toggleFocusable(false);
			Log.w(TAG, "hideKeyboard: inputType=" + inputType);
			InputMethodManager inputMethodManager = (InputMethodManager) this.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	
	public void forceFinishComposing() {
		// Acts only while the keyboard is visible and after at least one connection has been
		// created.
		if (keyboardVisible && CustomInputConnection.Instance != null)
			CustomInputConnection.Instance.forceFinishComposingText();
	}

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}

	public void showKeyboard(int keyboardType, boolean autocorrection, boolean multiline, boolean secure) {
		Log.w(TAG, "showKeyboard: keyboardType=" + keyboardType);
		keyboardVisible = true;
		toggleFocusable(true);
		requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) this.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		int inputTypeSaved = inputType;
		inputType = convertInputType(keyboardType, autocorrection, multiline, secure);
		// The input method is restarted only when the type changes, so the new type reaches it
		// through onCreateInputConnection. An unchanged type just shows the keyboard again.
		if (inputTypeSaved != inputType)
			inputMethodManager.restartInput(this);
		inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void showKeyboard() {
		Log.w(TAG, "showKeyboard");
		keyboardVisible = true;
		toggleFocusable(true);
		requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) this.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any earlier type is kept. Plain text, index 0 with no options, is used only on first
		// use, and no restart is done.
		if (inputType == -1)
			inputType = convertInputType(0, false, false, false);
		inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void toggleKeyboard() {
		Log.w(TAG, "toggleKeyboard: inputType=" + inputType);
		InputMethodManager inputMethodManager = (InputMethodManager) this.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles through the input method only; keyboardVisible and focusability are left as they
		// were.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
