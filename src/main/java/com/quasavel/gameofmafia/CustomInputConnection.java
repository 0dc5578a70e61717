/*
 * Bridges the soft keyboard to the Unity side. Most input-method callbacks are logged, passed to
 * the base connection, which keeps the local editable state, and mirrored as a string message to
 * the SdkInterface object so the game can rebuild the text itself. Key events skip the base class
 * and are turned into the same kinds of messages. Each new connection is published through a
 * static field so the wrapper view can reach it. A static flag, reset on construction, makes
 * sendKeyEvent drop one event and makes finishComposingText skip its message while it is set.
 */
package com.quasavel.gameofmafia;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;

import com.unity3d.player.UnityPlayer;

public class CustomInputConnection extends BaseInputConnection {
	public static final String TAG = "CustomInputConnection";
	protected final View mTargetView;
	protected final InputMethodManager mIMM;
	/**
	 * Set by every constructor call, so it refers to the most recently created connection;
	 * UnityPlayerWrapper.forceFinishComposing reads it.
	 */
	public static CustomInputConnection Instance;
	private final String TemplateString = "";
	/**
	 * Holds the latest composing text from setComposingText; sendKeyEvent resets it to empty.
	 */
	private CharSequence _composing = "";
	
	public CustomInputConnection(View targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		Log.w(TAG, "Ctor.v1");
		mTargetView = targetView;
		mIMM = (InputMethodManager) targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		Instance = this;
		// Resets the shared skip flag so a new connection starts out forwarding key events.
		CustomInputConnection.ignoreNextKeys = false;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// The base commit runs first so the editable is updated. The text is then forwarded to
		// Unity whatever the result, so text must be non-null because toString is called on it.
		boolean r = super.commitText(text, newCursorPosition);
		Log.w(TAG, "commitText: result=" + r + ", text=" + text + ", newcursor:" + newCursorPosition);
		UnityPlayer.UnitySendMessage("SdkInterface", "KeyboardCommitText", text.toString());
		return r;
	}
	
	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		// Backward deletes go out as one "before:after" message, and each forward character sends
		// its own DeleteEvent. For example, before=2, after=1 sends "2:1" and then one
		// DeleteEvent, while before=0, after=3 sends only three DeleteEvents.
		boolean r = super.deleteSurroundingText(beforeLength, afterLength);
		Log.w(TAG, "deleteSurroundingText: before=" + beforeLength + ", after=" + afterLength + ", r=" + r);
		if (beforeLength > 0)
			UnityPlayer.UnitySendMessage("SdkInterface", "DeleteSurroundingText", String.valueOf(beforeLength) + ":" + String.valueOf(afterLength));
		// One forward-delete event per character after the cursor
		while (afterLength-- > 0) UnityPlayer.UnitySendMessage("SdkInterface", "DeleteEvent", "1");
		return r;
	}
	
	@Override
	public boolean finishComposingText() {
		Log.w(TAG, "finishComposingText: ignoreNextKeys=" + CustomInputConnection.ignoreNextKeys);
		// The message is skipped while ignoreNextKeys is set, but the base class still finishes
		// composing either way.
		if (!CustomInputConnection.ignoreNextKeys)
			UnityPlayer.UnitySendMessage("SdkInterface", "finishComposingTextEvent", "");
		return super.finishComposingText();
	}
	
	public void forceFinishComposingText() {
		Log.w(TAG, "forceFinishComposingText: ignoreNextKeys=" + CustomInputConnection.ignoreNextKeys);
		// Restarting input drops the keyboard's composing state, and the update then reports a
		// -1,-1 selection with an empty candidate range. No finish message is sent to Unity here.
		mIMM.restartInput(mTargetView);
		mIMM.updateSelection(mTargetView, -1, -1, 0, 0);
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		Log.w(TAG, "setComposingText: text=" + text + ", newcursor:" + newCursorPosition);
		// Unity receives the whole composing string each time, not a delta, before the base class
		// replaces its composing span.
		_composing = text;
		UnityPlayer.UnitySendMessage("SdkInterface", "ComposingTextEvent", text.toString());
		return super.setComposingText(text, newCursorPosition);
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
		Log.w(TAG, "setComposingRegion:start=" + start + ",end=" + end);
		// Only the region length is sent, so start=3, end=7 sends "4". The base class is not
		// called, so the editable's composing span stays where it was, and false is reported to
		// the input method.
		UnityPlayer.UnitySendMessage("SdkInterface", "ComposingRegionEvent", String.valueOf(end - start));
		return false;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		Log.w(TAG, "sendKeyEvent: shift=" + event.isShiftPressed() + ", event=" + event.toString());
		// Any key event ends the tracked composition. The event is never dispatched through the
		// base class, and true is always returned.
		_composing = "";
		Log.w(TAG, "sendKeyEvent: result=true");
		
		// When the flag is set, it consumes exactly this one event, down or up, and clears itself.
		if (CustomInputConnection.ignoreNextKeys) CustomInputConnection.ignoreNextKeys = false;
		else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			String characters = event.getCharacters();
			int flags = event.getFlags();
			// Soft-keyboard events that carry a character string are committed whole. Because this
			// branch comes first, such events never reach the key-code checks below.
			if (characters != null && (flags & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
				Log.w(TAG, "sendKeyEvent.CharsEvent: length=" + characters.length() + ", chars=" + characters);
				UnityPlayer.UnitySendMessage("SdkInterface", "KeyboardCommitText", characters);
			}
			else if (keyCode == KeyEvent.KEYCODE_DEL) {
				Log.w(TAG, "sendKeyEvent.BackspaceEvent: keyCode=" + keyCode);
				// Backspace is sent as a commit of a single backspace character, not as a delete
				// message.
				UnityPlayer.UnitySendMessage("SdkInterface", "KeyboardCommitText", "\b");
			}
			else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
				Log.w(TAG, "sendKeyEvent.DeleteEvent: keyCode=" + keyCode);
				UnityPlayer.UnitySendMessage("SdkInterface", "DeleteEvent", "1");
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				Log.w(TAG, "sendKeyEvent.DPadLeft: keyCode=" + keyCode);
				// The event's repeat count is sent, so a first press sends "0" and a held key
				// sends increasing counts.
				UnityPlayer.UnitySendMessage("SdkInterface", "DPadLeftEvent", Integer.toString(event.getRepeatCount()));
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				Log.w(TAG, "sendKeyEvent.DPadRight: keyCode=" + keyCode);
				UnityPlayer.UnitySendMessage("SdkInterface", "DPadRightEvent", Integer.toString(event.getRepeatCount()));
			}
			else if ((flags & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
				// Any other soft-keyboard key sends its Unicode value as one char. A key with no
				// character maps to 0, and that character is still sent. Hardware keys not matched
				// above send nothing.
				char unicodeChar = (char)event.getUnicodeChar();
				String k = "" + unicodeChar;
				Log.w(TAG, "sendKeyEvent.KeyEvent: keyCode=" + keyCode + ", str=" + k);
				UnityPlayer.UnitySendMessage("SdkInterface", "KeyboardCommitText", k);
			}
		}
		return true;
	}
	
	/**
	 * Package-visible and shared by all instances. While true, sendKeyEvent drops the next event
	 * and finishComposingText sends no message.
	 */
	static boolean ignoreNextKeys;

	/**
	 * This and the next two static methods are pass-throughs to the base helpers that only add a
	 * log line.
	 */
	public static void setComposingSpans(Spannable text) {
		Log.w(TAG, "setComposingSpans");
		BaseInputConnection.setComposingSpans(text);
	}

	public static int getComposingSpanStart(Spannable text) {
		Log.w(TAG, "getComposingSpanStart");
		return BaseInputConnection.getComposingSpanStart(text);
	}

	public static int getComposingSpanEnd(Spannable text) {
		Log.w(TAG, "getComposingSpanEnd");
		return BaseInputConnection.getComposingSpanEnd(text);
	}

	/**
	 * The remaining overrides only log the call and defer to the base class unchanged.
	 */
	@Override
	public Editable getEditable() {
		Log.w(TAG, "getEditable");
		return super.getEditable();
	}

	@Override
	public boolean beginBatchEdit() {
		Log.w(TAG, "beginBatchEdit");
		return super.beginBatchEdit();
	}

	@Override
	public boolean endBatchEdit() {
		Log.w(TAG, "endBatchEdit");
		return super.endBatchEdit();
	}

	@Override
	public boolean clearMetaKeyStates(int states) {
		Log.w(TAG, "clearMetaKeyStates");
		return super.clearMetaKeyStates(states);
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
		Log.w(TAG, "commitCompletion");
		return super.commitCompletion(text);
	}

	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		Log.w(TAG, "commitCorrection");
		return super.commitCorrection(correctionInfo);
	}

	@Override
	public int getCursorCapsMode(int reqModes) {
		Log.w(TAG, "getCursorCapsMode");
		return super.getCursorCapsMode(reqModes);
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		Log.w(TAG, "getExtractedText");
		return super.getExtractedText(request, flags);
	}

	@Override
	public CharSequence getTextBeforeCursor(int length, int flags) {
		Log.w(TAG, "getTextBeforeCursor");
		return super.getTextBeforeCursor(length, flags);
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		Log.w(TAG, "getSelectedText");
		return super.getSelectedText(flags);
	}

	@Override
	public CharSequence getTextAfterCursor(int length, int flags) {
		Log.w(TAG, "getTextAfterCursor");
		return super.getTextAfterCursor(length, flags);
	}

	@Override
	public boolean performEditorAction(int actionCode) {
		Log.w(TAG, "performEditorAction");
		return super.performEditorAction(actionCode);
	}

	@Override
	public boolean performContextMenuAction(int id) {
		Log.w(TAG, "performContextMenuAction");
		return super.performContextMenuAction(id);
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
		Log.w(TAG, "performPrivateCommand");
		return super.performPrivateCommand(action, data);
	}

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		Log.w(TAG, "requestCursorUpdates");
		return super.requestCursorUpdates(cursorUpdateMode);
	}

	@Override
	public boolean setSelection(int start, int end) {
		Log.w(TAG, "setSelection");
		return super.setSelection(start, end);
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) {
		Log.w(TAG, "reportFullscreenMode");
		return super.reportFullscreenMode(enabled);
	}
}
