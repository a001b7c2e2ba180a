/*
 * Shows a full-screen alarm dialog with the volume passed in the "volume" argument, keeping it
 * open until the user taps the layout. The back key and touches outside are blocked. When it opens
 * it vibrates once if the device has a vibrator, otherwise it plays a water sound once.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.DialogFragment;
import android.app.Service;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.com.ixvorix.m3.R;

public class UrineAlarmFragment extends DialogFragment {
    ConstraintLayout constraintUrineAlarm;
    TextView textviewVolume;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreate(savedInstance);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setWindowAnimations(R.style.dialogAnim);
        // Consumes every back key event so the dialog stays open; other keys keep their default
        // handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        View view = inflater.inflate(R.layout.fragment_urine_alarm, container, false);
        constraintUrineAlarm = view.findViewById(R.id.constrain_urine_alarm);
        textviewVolume = view.findViewById(R.id.textVolume);

        //click view and dismiss dialog
        constraintUrineAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //Get urine Volume, and set the text.
        String volume = getArguments().getString("volume");
        textviewVolume.setText(volume);

        Vibrator vib = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        if(vib.hasVibrator()) {
            // Per the Vibrator pattern format, waits 500 ms and then vibrates for 600 ms; the -1
            // repeat index plays the pattern once.
            long[] patter = {500, 600};
            vib.vibrate(patter, -1);
        } else {
            // The sound plays only on devices without a vibrator; the player is released when done.
            MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.flow_water);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
        return view;
    }
}
