/*
 * Edits a list of addresses separated by mSplitChar, so the caret and deletion work on whole
 * addresses rather than single characters. onTextChanged keeps a separator after the last address.
 * onSelectionChanged widens a bare caret to the address around it, and a delete key just after a
 * separator first selects the preceding address. The mbMoveCursor flag, set around programmatic
 * moves, key presses and focus changes, stops that widening when it is not wanted. Validation goes
 * through ForwardValidator, which records failures so performValidation can show or clear an error
 * message.
 */
package com.netease.rpmms.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView;

import com.netease.rpmms16.R;

class AddressTextView extends MultiAutoCompleteTextView 
{
	private final boolean DEBUG = false;
	private final String TAG = "AddressTextView";
	
    private boolean mIsValid = true;
    /**
     * Static, so setSplitChar changes the separator for every instance.
     */
    private static char mSplitChar = ',';
    
    /**
     * Selection recorded by the previous onSelectionChanged call. It is used to tell whether the
     * caret left the current selection.
     */
    private int mOldSelBegin;
    private int mOldSelEnd;
    
    /**
     * While true, caret moves are not widened to whole addresses.
     */
    private boolean mbMoveCursor = false;
	
	/**
	 * Wraps the caller's validator. The base performValidation calls fixText for each invalid
	 * token, and this version only records the failure and returns the text unchanged. With no
	 * validator, every token passes.
	 */
	private class ForwardValidator implements AutoCompleteTextView.Validator 
	{
		private AutoCompleteTextView.Validator mValidator = null;
	
		public CharSequence fixText(CharSequence invalidText) 
		{
			mIsValid = false;
		    return invalidText;
		}
	
		public boolean isValid(CharSequence text) 
		{
			if (mValidator == null) 
			{
			    return true;
			}
			return mValidator.isValid(text);
		}
	
		public void setValidator(AutoCompleteTextView.Validator v) 
		{
			mValidator = v;
		}
	}

    private ForwardValidator mInternalValidator = new ForwardValidator();

    public AddressTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setValidator(mInternalValidator);
    }
    
    /**
     * Clamps the start to the last index and scans backward for a separator, returning the index
     * after it, or 0. Example: in "a@x,b@y," starting at 5, it meets the comma at 3 and returns 4.
     */
    private int findBegin(int cursor)
    {
    	Editable edit = getText();
		if(cursor >= edit.length())
			cursor = edit.length() - 1;
		
    	for(int i = cursor; i >= 0; i--)
    	{
    		if(edit.charAt(i) == mSplitChar)
    		{
    			return i+1;
    		}
    	}
    	
    	return 0;
    }
    
    /**
     * Returns the index just past the first separator at or after cursor, so the separator is
     * included. From 5 in "a@x,b@y," it returns 8.
     */
    private int findEnd(int cursor)
    {
    	Editable edit = getText();
		if(cursor < 0)
			cursor = 0;
		
		int size = edit.length();
		
    	for(int i = cursor; i < size; i++)
    	{
    		if(edit.charAt(i) == mSplitChar)
    		{
    			return i < size ? i+1 : size;
    		}
    	}
    	
    	return size;
    }
    
    // When the cursor sits right after a separator, selects the whole preceding address
    private boolean doDelSelect()
    {
    	Editable edit = getText();
    	int cursor = getSelectionStart();
		// Only a collapsed caret past position 0 qualifies; whitespace before it is skipped.
		if(cursor != getSelectionEnd() || cursor <= 0)
			return false;
    	
    	for(int i = cursor-1; i >= 0; i--)
    	{
    		char chr = edit.charAt(i);
    		
    		if(chr != ' ' && chr != '\n' && chr != '\r')
    		{
	    		if(chr == mSplitChar)
	    		{
	    			int end = cursor;
	    			// Example: with "a@x,b@y," and the caret at 8, the comma at 7 gives begin
	    			// findBegin(6) = 4, which selects "b@y,". Returning true makes onKeyDown
	    			// consume this key press, so the next delete removes the selection.
	    			int begin = i > 0 ? findBegin(i-1) : i;
	    			
	    			setSelection(begin, end);
	    			return true;
	    		}
	    		break;
    		}
    	}
    	
    	return false;
    }
    
    public void setSplitChar(char ch)
    {
    	mSplitChar = ch;
    }
    
    public void setValidator(AutoCompleteTextView.Validator v) 
    {
		mInternalValidator.setValidator(v);
    }

	public void performValidation() 
	{
	    // Reset first so that only failures from this pass can clear it.
	    mIsValid = true;
	    super.performValidation();
	    markError(!mIsValid);
	}

	@Override
	protected void replaceText(CharSequence text)
	{
		clearComposingText();
	
	    int end = getSelectionEnd();
	    Editable editable = getText();
	    int len = editable.length();

	    // Finds the trailing whitespace and at most one separator after the caret. The base class
	    // replaces the token before the caret and ends it with its own separator, so that span is
	    // removed after it.
	    int i = end;
	    while(i < len)
	    {
	        char c = editable.charAt(i);

	        if(c == ' ' || c == '\n' || c == '\r') 
	        {
	            i++;
	            continue;
	        }
	        
	        if(c == mSplitChar)
	            i++;
	        break;
	    }

	    int tail = len - i;
	    super.replaceText(text);

	    if(i != end)
	    {
	    	// The text after position i keeps its length, so stop is where that tail starts. The i
	    	// - end characters just before stop are the old whitespace and separator being
	    	// removed.
	    	int stop = editable.length() - tail;
	    	editable.delete(stop - (i - end), stop);
	    }
	}

    private void markError(boolean show) 
    {
	    if (show) 
	    {
			Resources resources = getContext().getResources();
			String errorString = resources.getString(R.string.message_compose_error_invalid_email);
		    setError(errorString);
		} 
	    else 
	    {
		    setError(null);
		}

	}
    
    /**
     * Returns 0 for empty or all-whitespace text.
     */
    private char lastValidChar(CharSequence text)
    {
        int size = text.length();
        while(size > 0)
        {
            char lastChar = text.charAt(size - 1);
			--size;
            if(lastChar == ' ' || lastChar == '\n' || lastChar == '\r' )
                continue;

            return lastChar;
        }
        return 0;
    }

    @Override
	protected void onTextChanged(CharSequence text,  
			int start, int ignore1, int ignore2)
    {
		super.onTextChanged(text, start, ignore1, ignore2);
        char lastChar = lastValidChar(text);
        // The append re-enters this method, which then finds the separator at the end and stops.
        if(lastChar != mSplitChar && text.length() > 0)
        {
            append(Character.toString(mSplitChar));
            mbMoveCursor = true;
            setSelection(text.length()-1);
            mbMoveCursor = false;
        }
    }

    @Override
	protected void onSelectionChanged(int selStart, int selEnd)
    {
		super.onSelectionChanged(selStart, selEnd);

        if(selStart == selEnd && selStart >= 0 && selEnd >= 0 && !mbMoveCursor)
        {
        	// Widens a bare caret to its whole address when it falls outside the previous
        	// selection or the previous selection was itself a bare caret.
        	if(selStart < mOldSelBegin || selEnd > mOldSelEnd || mOldSelBegin == mOldSelEnd)
        	{
        		setSelection(findBegin(selStart), findEnd(selStart));
        	}
        }
        
        mOldSelBegin = getSelectionStart();
		mOldSelEnd = getSelectionEnd();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
    	// Stays set until onKeyUp, so caret moves caused by typing or arrow keys are not widened.
    	mbMoveCursor = true;
    	
    	if(keyCode == KeyEvent.KEYCODE_DEL)
        {
            if(true == doDelSelect())
            	return true;
        }
        
        return super.onKeyDown(keyCode, keyEvent);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	mbMoveCursor = false;
		return super.onKeyUp(keyCode, event);
    }
   
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
    	mbMoveCursor = true;
    	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    	mbMoveCursor = false;
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
    	mbMoveCursor = !hasFocus;
    	super.onWindowFocusChanged(hasFocus);
    }
	
    public boolean onTouchEvent(MotionEvent event)
    {
		return super.onTouchEvent(event);
    }
}
