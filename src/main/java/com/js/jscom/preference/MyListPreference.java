/*
 * Keeps one string value chosen from a labelled list and stores it through the persisted string.
 * The constructor reads the entries and entryValues arrays from raw XML attributes, and
 * onPrepareDialogBuilder turns the dialog into a single-choice list with the current value
 * preselected. A tap records the index, marks the close as positive and dismisses, and
 * onDialogClosed then checks, persists and redraws the label. The two arrays are matched by
 * position.
 */
package com.js.jscom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.js.jscom.R;
import com.js.jscom.utils.BasicDialogBuilder;

/**
 * A preference that displays a list of entries as a dialog and allows
 * a single selection.
 * <p>
 * This preference stores the selected value as a String into the SharedPreferences.
 * 
 */
public class MyListPreference extends MyDialogPreference{
 

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    private String mValue;
    private int mClickedDialogEntryIndex;

    /**
     * @param context The context to use.
     * @param attrs The styled attribute values for this Preference.
     */
    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
			for(int i=0;i<attrs.getAttributeCount();i++){
				String n = attrs.getAttributeName(i);
				String v = attrs.getAttributeValue(i);
				// Values of one character or less are skipped; an array that fails to resolve
				// leaves the field unchanged without stopping the other attributes.
				if(n!=null && n.equals("entries") && v!=null && v.length()>1){
					try{
						CharSequence[] array = getResourceTextArray(context, v);
						if(array!=null){
							mEntries = array;
						}
					}catch (Exception e) {}
				}else if(n!=null && n.equals("entryValues") && v!=null && v.length()>1){
					try{
						CharSequence[] array = getResourceTextArray(context, v);
						if(array!=null){
							mEntryValues = array;
						}
					}catch (Exception e) {}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        setWidgetLayoutResource(R.layout.setting_widget_text);
    }
    private CharSequence[] getResourceTextArray(Context context,String resPath){
    	try{
    		int resId = 0;
    		if(resPath.startsWith("@")){
    			resPath = resPath.substring(1);
    			if(resPath.contains("/")){
    				String[] resPaths = resPath.split("/",2);
    				resId = context.getResources().getIdentifier(resPaths[1], resPaths[0], context.getPackageName());
    			}else{
    				resId = Integer.parseInt(resPath);
    			}
    		}else{
    			resId = Integer.parseInt(resPath);
    		}
    		
        	if(resId!=0){
        		return context.getResources().getTextArray(resId);
        	}
    	}catch (Exception e) {
		}
    	return null;
    }
    
    
    
	@Override
	public View onCreateView(ViewGroup parent) {
		preferenceView = super.onCreateView(parent);
		setValueToText();
		return preferenceView;
	}
	View preferenceView;
	/**
	 * Writes the Setting_Now prefix and the label of the current value into text1 of the widget
	 * layout; with no value, or a value not in mEntryValues, only the prefix is shown.
	 */
	private void setValueToText() {
		try {
			String prefix = getContext().getResources().getString(R.string.Setting_Now );
			TextView tv = (TextView) preferenceView.findViewById(android.R.id.text1);
			if(tv!=null){
				StringBuilder sb = new StringBuilder();
				sb.append(prefix);
				if(mValue!=null){
					int index = getValueIndex();
					if(index>=0){
						if(mEntries!=null && index<mEntries.length){
							sb.append(mEntries[index]);
						}
					}
				}
				tv.setText(sb.toString());
			}

		} catch (Exception e) {
		}
	}
 
    public void setValue(String value){
    	mValue = value;
    	persistString(value);
    }
    
    public void setValueIndex(int index){
    	if(mEntryValues!=null && index>=0 && index<mEntryValues.length){
    		setValue(mEntryValues[index].toString());
    	}
    }
    
    /**
     * Scans from the end, so a value listed twice yields the higher index; a null value or missing
     * values give -1.
     */
    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
            	CharSequence ev = mEntryValues[i];
                if (ev!=null && ev.equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    private int getValueIndex() {
        return findIndexOfValue(mValue);
    }
    

    @Override
    public void onPrepareDialogBuilder(BasicDialogBuilder builder) {
        super.onPrepareDialogBuilder(builder);

        if (mEntries == null || mEntryValues == null) {
            return;
        }

        int preselect = getValueIndex();
        if(preselect<0){
        	preselect = 0;
        }
        
        // A value not in the list preselects the first row, and the tapped index starts from that
        // row each time the dialog is built.
        mClickedDialogEntryIndex = preselect;
        
        
        builder
        .setSingleChoiceItems(mEntries, preselect, new  DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		mClickedDialogEntryIndex = which;
        		// Marking the close as positive before dismissing is what makes onDialogClosed
        		// receive true and save the choice.
        		MyListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        		dialog.dismiss();
        	}
        });
        
        // Passes null text and listener for both buttons, overriding what showDialog set before
        // calling this hook.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
    
    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The bounds check covers a stale index or missing values; if callChangeListener returns
        // false, the stored value, label and views stay unchanged.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues!=null && mClickedDialogEntryIndex < mEntryValues.length ) {
        	CharSequence value = mEntryValues[mClickedDialogEntryIndex];
            if(value==null)return;
            String txtVal = value.toString();
            if (callChangeListener(txtVal)) {
                setValue(txtVal);
                setValueToText();
				notifyChanged(); 
            }
        }
    }
    
    
    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the persisted string is read with the current mValue as fallback;
        // otherwise the default is used, and a null default becomes the empty string.
        setValue(restorePersistedValue ? getPersistedString(mValue) : defaultValue==null?"":defaultValue.toString());
    }
	public String getValue() {
		return mValue;
	}
 
}
