/*
 * An Android EditText placed at fixed pixel coordinates inside a RelativeLayout parent and linked
 * to one game form and widget through formId and widgetId. The full constructor sets layout, input
 * filters, a text watcher and a touch listener. notifyTextChanged reports the current text to the
 * game view with both ids, and focusForm moves game focus to the matching widget.
 */
package com.tencent.qqxlzhangqu;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class CTextEdit extends EditText {
	Context context;
	int maxLength;
	int tag;
	int formId = -1;
	int widgetId = -1;
	TextWatcher textWatcher = new EditTextWatcher(this);
	int posX;
	int posY;
	int width;
	int height;

	public CTextEdit(Context ctx) {
		super(ctx);
		context = ctx;
	}

	public CTextEdit(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public CTextEdit(Context ctx, int tag, int maxLength, int formId, int widgetId, int posX, int posY, int width, int height) {
		super(ctx);
		context = ctx;
		this.tag = tag;
		this.maxLength = maxLength;
		this.formId = formId;
		this.widgetId = widgetId;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = posX;
		lp.topMargin = posY;
		// posX and posY become left and top margins, so the view sits at those pixel offsets.
		setLayoutParams(lp);
		// Color 0 is fully transparent, so the typed text itself is invisible.
		setTextColor(0);
		setBackgroundDrawable(null);
		installFilters();
		addTextChangedListener(textWatcher);
		setOnTouchListener(new EditTouchListener(this));
	}

	public int getFormId() {
		return formId;
	}

	public int getWidgetId() {
		return widgetId;
	}

	private void installFilters() {
		InputFilter.LengthFilter lengthFilter = null;
		// maxLength -1 means no length limit. SectionSignFilter is always the first filter.
		if (maxLength != -1) {
			lengthFilter = new InputFilter.LengthFilter(maxLength);
		}
		InputFilter f = new SectionSignFilter(this);
		// For example, maxLength 20 gives [SectionSignFilter, LengthFilter(20)], and -1 gives only
		// the first.
		InputFilter[] filters = new InputFilter[lengthFilter == null ? 1 : 2];
		filters[0] = f;
		if (lengthFilter != null && filters.length > 1) {
			filters[1] = lengthFilter;
		}
		setFilters(filters);
	}

	public void setTextSafe(String text) {
		// Setting identical text would still fire the text watcher, so equal text is skipped.
		if (!text.equals(getText().toString())) {
			setText(text);
		}
	}

	public void notifyTextChanged() {
		String text = getText().toString();
		((QQXL) context).getGameView().sendWidgetText(formId, widgetId, text);
	}

	public void focusForm() {
		CForm form = CGame.findForm(formId);
		// Does nothing when no open form has this id.
		if (form != null) {
			form.focusById(widgetId);
		}
	}
}
