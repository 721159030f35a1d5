package com.solrerex.books.views;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

/** Class used for styling the Coupon input edittText
 * 	Add proper input type and number span and keyboard in a reuseable 
 *  way. **/
public class CouponInputEditTextStyler{

	
	/** Constructor, by injection. The edit text need
	 * 	to be already the edit text of the view or 
	 *  coupon 
	 *  @param input the coupons edittext */
	public CouponInputEditTextStyler(EditText input){
		this.input = input;
	}
	
	/** Actually style the edittext **/
	public void style(){ 
		// The number class together with the password variation brings up a numeric keypad.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | 
                InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		// Handing back the source unchanged keeps the digits readable, while the password
		// transformation type keeps the numeric keyboard.
		input.setTransformationMethod(
				new NumericKeyBoardTransformationMethod());
		input.setGravity(Gravity.RIGHT);
		Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
		input.setTypeface(typeface);
		setEditTextMaxLength();
	}
	
	
	
	/* Adds a keyboard filter to limit the input to 7 chars*/
	private void setEditTextMaxLength(){
			
		InputFilter[] FilterArray = new InputFilter[1];
		// Longer input is cut to 7 characters as it is typed or pasted. This replaces any filters
		// set before.
		FilterArray[0] = new InputFilter.LengthFilter(7); //Filter to 7 characters
	    input.setFilters(FilterArray);
	}
	
	
	/**Just styling by keeping the numeric keyboard in coupon edititext. **/
	private class NumericKeyBoardTransformationMethod 
						extends PasswordTransformationMethod{
		
		@Override
        public CharSequence getTransformation(CharSequence source, View view) {
		    return source;
		}
	}
	
	/** The edit text we gonna mess with **/
	private EditText input;

}
