/*
 * Shows a date picker dialog opened on today's date and hands the chosen date to whatever listener
 * was given through setCallBack.
 */
package com.velridex.paypeoplesface.Fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    DatePickerDialog.OnDateSetListener dateSetListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

        return datePickerDialog;
    }

    /**
     * Must be called before show(). onCreateDialog passes this field to the dialog, and while it
     * is null a picked date reaches no listener.
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener onDate) {
        dateSetListener = onDate;
    }
}
