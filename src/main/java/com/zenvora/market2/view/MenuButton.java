/*
 * Radio button that swaps its top compound drawable by checked state. The checkedDrawable styled
 * attribute gives the checked image, and the first non-null top drawable set on it becomes the
 * normal image. setChecked puts one of them back before it passes the state to the superclass.
 */
package com.zenvora.market2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zenvora.market2.R;

public class MenuButton extends RadioButton {

	public MenuButton(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.menuButtom);
		checkedDrawable = ta.getDrawable(R.styleable.menuButtom_checkedDrawable);
	}

	Drawable normalDrawable;
	Drawable checkedDrawable;

	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
		// Only the first non-null top drawable is kept, so later calls from setChecked that pass
		// checkedDrawable do not replace the normal image.
		if (top != null && normalDrawable == null)
			normalDrawable = top;
	}

	@Override
	public void setChecked(boolean checked) {
		if (checked) {
			// With no checkedDrawable configured, checking leaves the current top drawable in
			// place.
			if (checkedDrawable != null)
				setCompoundDrawablesWithIntrinsicBounds(null, checkedDrawable, null, null);
		} else
			setCompoundDrawablesWithIntrinsicBounds(null, normalDrawable, null, null);
		super.setChecked(checked);
	}

}
