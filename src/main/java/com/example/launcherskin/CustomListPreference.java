/*
 * Shows a ListPreference dialog as custom rows, each with a text and a radio button, and keeps the
 * choice in a static selectedValue. onPrepareDialogBuilder reads the stored value from the
 * "skin_settings" preferences, checks the entry arrays, empties the button list and installs
 * RadioAdapter. Checking a row's button unchecks every other button in radioButtons and records
 * that row's value. A positive close writes that value with setValue. The row view made in
 * onCreateView turns grey on click and white again on dismiss.
 */
package com.example.launcherskin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.featuredapps.launcher.R;

import java.util.ArrayList;

public class CustomListPreference extends ListPreference  {

    Context context;
    RadioAdapter adapter = null;
    CharSequence[] entryTexts;
    CharSequence[] entryValues;
    ArrayList<RadioButton> radioButtons;
    private LayoutInflater inflater;
    /**
     * Static, so every instance shares it; it holds the value picked in the open dialog.
     */
    static String selectedValue;
    SharedPreferences prefs;


    /**
     * Set in onCreateView; onClick and onDismiss both use it, so they need that call to have run
     * first.
     */
    View prefView;

    public CustomListPreference(Context context) {
        super(context);
        init(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.radioButtons = new ArrayList<RadioButton>();
        prefs = this.context.getSharedPreferences("skin_settings", Context.MODE_PRIVATE);
    }

    @Override
    protected void onClick() {
        super.onClick();
        prefView.setBackgroundColor(Color.rgb(218, 218, 218));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup prefView = (ViewGroup) super.onCreateView(parent);
        prefView.setBackgroundColor(Color.WHITE);
        this.prefView = prefView;
        return prefView;
    }

    /**
     * Only a positive close commits the choice; checking a row by itself stores nothing.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if(positiveResult){
            setValue(selectedValue);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.prefView.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {


        // Read straight from the "skin_settings" file. A missing key gives the literal string
        // "null", which checks no row unless some entry value equals it.
        selectedValue = prefs.getString(getKey(), "null");

        this.entryTexts = getEntries();
        this.entryValues = getEntryValues();

        if ((this.entryTexts == null) || (this.entryValues == null) || (this.entryTexts.length != this.entryValues.length)) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Emptied so that buttons from an earlier dialog are neither unchecked nor kept.
        this.radioButtons.clear();
        this.adapter = new RadioAdapter(context);

        // The item listener does nothing; the selection comes from the radio buttons' own
        // listeners.
        builder.setAdapter(this.adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });
    }

    private  class RadioAdapter extends BaseAdapter {
        public RadioAdapter(Context context) {}

        public int getCount() {
            return entryTexts.length;
        }

        /**
         * Returns the position itself, boxed, as the item.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder row;

            // A recycled convertView is set up again for this position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_radio_list_row, parent, false);
            } else {
                // The radio button's id holds its old position; the lookup needs its own id back.
                ((RowHolder) convertView.getTag()).radioButton.setId(R.id.custom_list_view_row_radio_button);
            }
            // A new holder is made on every call, so text, id and checked state are bound again
            // even for recycled rows.
            row = new RowHolder(convertView, position);
            convertView.setTag(row);

            return convertView;
        }

        class RowHolder {

            private TextView textView = null;
            private RadioButton radioButton = null;

            RowHolder(View row, int position) {
                this.textView = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
                this.textView.setText(entryTexts[position]);

                this.radioButton = (RadioButton) row.findViewById(R.id.custom_list_view_row_radio_button);
                // The id becomes the row position, so the listener can turn an id back into an
                // index into entryValues. Because of this, a recycled row's id must be restored
                // before the lookup.
                this.radioButton.setId(position);

                // Each button is listed once; the list is emptied when the dialog opens again.
                if (!radioButtons.contains(this.radioButton)) {
                    radioButtons.add(this.radioButton);
                }

                // On a recycled button this runs before the new listener is set, so the old
                // listener may fire; it reads the id just set, so it records this row's value.
                this.radioButton.setChecked(entryValues[position].toString().equals(selectedValue));

                this.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            // Unchecks the buttons of every other row by hand so that only one
                            // row stays selected; a recycled row's button may stand for this row too.
                            for (RadioButton rb : radioButtons) {
                                if (rb.getId() != buttonView.getId()) {
                                    rb.setChecked(false);
                                }
                            }

                            // The third row has id 2, so it stores entryValues[2].
                            int pos = buttonView.getId();
                            selectedValue = entryValues[pos].toString();

                        }
                    }
                });
            }
        }
    }
}
