/*
 * EditText holding a list of items separated by a split character, ';' unless setSplitChar changes
 * it. Non-empty text is kept ending in the split char, a backspace right after a separator first
 * selects the whole preceding item, and a caret placed outside the previous selection is widened
 * to select the whole item it lands in. The mbMoveCursor flag turns that widening off during key
 * presses, focus changes and the class's own caret moves, so only other caret placements are
 * snapped.
 */
package com.netease.rpmms.framework;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class SplitTextEdit extends EditText {
	private final boolean DEBUG = false;
	private final String TAG = "SplitTextEdit";

	public SplitTextEdit(Context context) {
		super(context);
	}

	public SplitTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplitTextEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * While true, onSelectionChanged leaves the caret as it is; set from key down until key up,
	 * across focus changes, while the window lacks focus, and around onTextChanged's caret move.
	 */
	private boolean mbMoveCursor = false;

	// Selects the whole item before the cursor when it ends with the split char
	private boolean doDelSelect() {
		boolean ret = false;
		Editable et = getText();
		int iPos = getSelectionStart();
		int iBegin, iEnd;
		// Example: text "ab;cd;" with the caret at 6 sees ';' at 5, findBegin(4) returns 3, and
		// 3..6 selects "cd;"; the next backspace then deletes that selection in super.
		if (iPos == getSelectionEnd() && iPos > 0) {
			if (et.charAt(iPos - 1) == mSplitChar) {
				iPos--;
				// A separator at index 0 selects just that character.
				iBegin = iPos > 0 ? findBegin(iPos - 1) : iPos;
				iEnd = iPos + 1;

				setSelection(iBegin, iEnd);

				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Last character that is not a space, newline or carriage return; 0 for empty or
	 * all-whitespace text.
	 */
	private char lastValidChar(CharSequence cs) {
		char c = 0;
		int i = cs.length();
		while (i > 0) {
			--i;
			c = cs.charAt(i);
			if (c != ' ' && c != '\n' && c != '\r') {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Clamps to the last index, scans left for the split char and returns the index after it, or 0
	 * if none; for "ab;cd;" from 4 it returns 3.
	 */
	private int findBegin(int iPos) {
		Editable et = getText();
		int i;
		if (iPos >= et.length()) {
			iPos = et.length() - 1;
		}
		for (i = iPos; i >= 0; --i) {
			if (et.charAt(i) == mSplitChar) {
				break;
			}
		}

		return i + 1;
	}

	/**
	 * Scans right from iPos and returns the index just past the first split char, or the text
	 * length if there is none; for "ab;cd;" from 3 it returns 6.
	 */
	private int findEnd(int iPos) {
		Editable et = getText();
		int i;
		if (iPos < 0) {
			iPos = 0;
		}

		int len = et.length();
		for (i = iPos; i < len; ++i) {
			if (et.charAt(i) == mSplitChar) {
				if (i < len) {
					++i;
				}
				break;
			}
		}

		return i;
	}

	/**
	 * Selection recorded at the end of every onSelectionChanged call, used to judge whether a new
	 * caret lies outside it.
	 */
	private int mOldSelBegin;
	private int mOldSelEnd;

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		mbMoveCursor = true;
		// The superclass may move the caret on focus change; the flag keeps that move from being
		// snapped.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		mbMoveCursor = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mbMoveCursor = true;
		if (KeyEvent.KEYCODE_DEL == keyCode) {
			// The press is consumed only when it selected an item; otherwise normal deletion runs.
			if (true == doDelSelect()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key up re-enables snapping, so a caret moved by touch afterwards is widened again.
		mbMoveCursor = false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);

		if (selStart == selEnd && selStart >= 0 && selEnd >= 0) {
			if (!mbMoveCursor) {
				boolean fix = false;
				// Example in "ab;cd;": with 3..6 selected, a tap at 4 is inside and stays a caret;
				// a later tap at 1 follows a collapsed selection and becomes 0..3.
				if ((selStart < mOldSelBegin) || (selEnd > mOldSelEnd)
						|| (mOldSelBegin == mOldSelEnd)) {
					fix = true;
				}

				if (fix) {
					int iBegin = findBegin(selStart);
					int iEnd = findEnd(selStart);
					// This re-enters onSelectionChanged with a non-collapsed range, which skips
					// snapping and only records the new bounds.
					setSelection(iBegin, iEnd);
				}
			}
		}

		mOldSelBegin = getSelectionStart();
		mOldSelEnd = getSelectionEnd();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The appended separator fires onTextChanged again, but then the last character is the
		// split char, so it does not repeat.
		if (this.lastValidChar(text) != mSplitChar
				&& text.length() > 0) {
			append(Character.toString(mSplitChar));
			mbMoveCursor = true;
			// The flag is set so this caret placement is not widened to a whole item.
			setSelection(text.length() - 1);
			mbMoveCursor = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Snapping stays off while the window has no focus and comes back when it regains it.
		mbMoveCursor = !hasWindowFocus;

		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Static, so setSplitChar changes the separator for every SplitTextEdit at once.
	 */
	static private char mSplitChar = ';';

	public void setSplitChar(char splitChar) {
		mSplitChar = splitChar;
	}
}
