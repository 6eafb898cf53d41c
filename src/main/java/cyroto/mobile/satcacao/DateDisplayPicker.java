/*
 * The view is its own OnDateSetListener, so the dialog built in the click handler calls onDateSet
 * on this same view, which replaces the text. Nothing besides the text is kept.
 */
package cyroto.mobile.satcacao;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * A TextView that opens a DatePickerDialog when tapped and shows the date picked as yyyy-MM-dd.
 */
public class DateDisplayPicker extends AppCompatTextView implements DatePickerDialog.OnDateSetListener {

    public DateDisplayPicker(Context context) {
        // Passing null attrs lets views built in code share the click setup of views inflated from
        // XML.
        this(context, null);
    }

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always opens on today's date, not on the date already shown.
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(getContext(), DateDisplayPicker.this, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, hence month + 1. Locale.US keeps ASCII digits, so
        // 2026, month 11, day 1 becomes "2026-12-01".
        setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
    }
}
