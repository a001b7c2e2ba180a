/*
 * Shows a modal dialog asking the user to accept the privacy terms. Touching outside the dialog
 * and pressing back are both ignored, so the user must pick a button. Refuse dismisses the dialog
 * and finishes the host activity. Agree only posts a Message whose what is
 * Global.MESSAGE_PRIVACY_ACCEPTED_YES on EventBus and leaves the dialog open. onActivityCreated,
 * which runs after onCreateView has found the text view, turns the part of the alert text between
 * 《 and 》 into a link to PrivacyActivity.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.activity.PrivacyActivity;
import cn.com.ixvorix.m3.app.Global;

import org.greenrobot.eventbus.EventBus;

public class PrivacyDialogFragment extends DialogFragment {
    Button btnRefuse;
    Button btnAgree;
    TextView tvPrivacyAlert;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        //点击其他位置不退出
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background means only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setWindowAnimations(R.style.dialogAnim);
        //按返回键无反应
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed by returning true. Every other key returns false and
                // gets normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) return true;
                return false;
            }
        });

        View view = inflater.inflate(R.layout.fragment_privacy_dialog, container, false);

        tvPrivacyAlert = view.findViewById(R.id.tv_pravcyalert_in_privacy_fragment);
        btnRefuse = view.findViewById(R.id.btn_refuse_in_privacy_fragment);
        btnAgree = view.findViewById(R.id.btn_agree_in_privacy_fragment);
        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出dialog
                getDialog().dismiss();
                //关闭当前Activity
                getActivity().finish();
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Message only carries the event. Subscribers tell it apart from other
                // Messages by its what value.
                Message msg = new Message();
                msg.what = Global.MESSAGE_PRIVACY_ACCEPTED_YES;
                EventBus.getDefault().post(msg);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //设置可点击的文字
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.pravcy_alert));
        // The span runs from 《 through 》 inclusive, because +1 moves the exclusive end one past
        // the closing mark. With 《 at index 4 and 》 at 9, the span covers 4 to 10.
        int start = spannableString.toString().indexOf("《");
        int end = spannableString.toString().indexOf("》") + 1;
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in limegreen without the default underline.
                ds.setColor(getResources().getColor(R.color.limegreen));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, ClickableSpan would receive no taps.
        tvPrivacyAlert.setMovementMethod(LinkMovementMethod.getInstance());
        // A fully transparent highlight keeps a tapped link from flashing a background color.
        tvPrivacyAlert.setHighlightColor(Color.argb(0, 0, 0, 0));
        tvPrivacyAlert.setText(spannableString);
    }

}
