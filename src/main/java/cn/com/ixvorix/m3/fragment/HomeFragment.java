/*
 * Shows live scan frames from the probe, follows the scan cycle, and lets the user save, print or
 * change the gender of the finished result. Image packets arrive as EventBus Messages on the main
 * thread. handleImageDataMessage decodes each packet natively, draws it in the current expert or
 * easy style, and uses the frame number to move ScanStatus between pre-scanning and finished.
 * Finishing a scan keeps one BladderImageInfo in listImageInfo, shows the volume, may raise a
 * UrineAlarmFragment, and enables the Save, Print and gender buttons, which read listImageInfo and
 * the form fields. Stored settings are applied once, on the first layout pass, when the image view
 * has its size.
 */
package cn.com.ixvorix.m3.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.bluetooth.BTPrinter;
import cn.com.ixvorix.m3.bluetooth.WorkService;
import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.jni.JNI;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;
import cn.com.ixvorix.m3.patientinfo.PatientInfo;
import cn.com.ixvorix.m3.theme.ThemeUtil;
import cn.com.ixvorix.m3.widget.CustomToast;
import cn.com.ixvorix.m3.wifi.TCPInstance;
import cn.com.ixvorix.m3.wifi.WifiProtocol;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment {
    // 全局变量
    public static int DISPLAY_WIDTH;
    /**
     * Both are written together on the first layout pass from the realtime image view's size and
     * stay 0 until then.
     */
    public static int DISPLAY_HEIGHT;

    /**
     * Display styles; setMODE and each new frame draw in the style chosen here.
     */
    private static final int EASY_MODE = 0;
    private static final int EXPERT_MODE = 1;
    /**
     * Scan cycle states. setScanStatus acts only on a change of state, so frames that repeat a
     * state post its event just once.
     */
    private static final int PRE_SCANNING = 0;
    private static final int SCANNING = 1;
    private static final int SCAN_FINISHED = 2;

    /**
     * Starts as finished, so the first frame 0 or 15 counts as a change and triggers the
     * pre-scanning reset.
     */
    private int ScanStatus = SCAN_FINISHED;
    /**
     * Static, so the chosen mode outlives this fragment and is shared with any other instance;
     * setMODE writes it through this.
     */
    private static int MODE = EXPERT_MODE;//默认专家界面

    private ImageView imageViewRealtime;
    private FloatingActionButton btnSave;
    private ImageButton imgbtnPrint;
    private TextView tvBright;
    private TextView tvVolume;
    private TextView tvFpsSpeed;
    private TextView tvRealImageNum;
    private ImageButton btnGender;
    private EditText edtName;
    private EditText edtAge;
    private EditText edtID;
    /**
     * Static, so the gender cycle position is shared by every instance. initViewSettings sets it to
     * the stored gender's place in GENDERS; a click moves it one on, e.g. from male (0) to female.
     */
    private static int genderNum = 0;
    /**
     * The order matches the click cycle and the commands 13 to 17, so an index here plus 13 is the
     * command for that gender.
     */
    private static final List<String> GENDERS = Arrays.asList("male", "female", "femaleH", "child", "phantom");

    /**
     * Images of the current scan: emptied on pre-scanning, holds at most the frame 1 image, and is
     * what Save stores and Print reports.
     */
    private List<BladderImageInfo> listImageInfo = new ArrayList<>();

    /**
     * Current gender key, replaced from settings by initViewSettings and on each gender click;
     * Save and Print both use it.
     */
    private String gender = "male";
    /**
     * Kept so that a new pre-scan can dismiss an alarm that is still showing.
     */
    private UrineAlarmFragment urineAlarmFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The probe gets the stored gender, the one the button shows: 13 male .. 17 phantom.
        TCPInstance.getInstance().send(13 + GENDERS.indexOf(OrmliteUtils.getSettingValueByName(getActivity(), "gender")));
        // Paired with the unregister in onDestroyView. Events are only received between the two.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        imageViewRealtime = view.findViewById(R.id.imageview_realtime);
        btnSave = view.findViewById(R.id.floatingActionButton);
        imgbtnPrint = view.findViewById(R.id.imagebutton_print);
        tvBright = view.findViewById(R.id.tv_bright);
        tvVolume = view.findViewById(R.id.tv_volume_in_home_fragment);
        tvFpsSpeed = view.findViewById(R.id.tv_fps_speed);
        tvRealImageNum = view.findViewById(R.id.tv_real_image_num);
        btnGender = view.findViewById(R.id.btn_gender_in_home_fragment);
        edtName = view.findViewById(R.id.edt_name_in_home_fragment);
        edtAge = view.findViewById(R.id.edt_age_in_home_fragment);
        edtID = view.findViewById(R.id.edt_id_in_home_fragment);

        tvFpsSpeed.setVisibility(View.INVISIBLE);
        // Save and Print stay disabled until a scan finishes.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = edtID.getText().toString();
                String name = edtName.getText().toString();
                String age = edtAge.getText().toString();
                String gen = gender;
                String vol = tvVolume.getText().toString();
                // Minute precision; Print formats its time with the same pattern.
                String examTime = new SimpleDateFormat("yyyy/MM/dd HH:mm")
                        .format(new Date(System.currentTimeMillis()));

                // Store the patient, clear the fields, then disable Save so the same scan cannot be
                // stored twice before the next SCAN_FINISHED enables it again.
                int patientkey = OrmliteUtils.savePatientInfo(getActivity(), id, name, age, gen, vol, examTime, listImageInfo);
                edtName.setText("");
                edtAge.setText("");
                edtID.setText("");
                btnSave.setEnabled(false);
                CustomToast.showToast(getActivity(), getString(R.string.saved), 1000);
                // Builds the list card from the key the save returned, marked with the unread
                // colour.
                PatientInfo newpatient = new PatientInfo(patientkey, name, id, age, gen, vol, examTime, PatientInfo.CARD_UNREAD_COLOR);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "REFRESH");
                bundle.putSerializable("newpatient", newpatient);
                // Posted as a Bundle with cmd REFRESH so a Bundle subscriber can add the new
                // patient card.
                EventBus.getDefault().post(bundle);
            }
        });
        imgbtnPrint.setEnabled(false);
        imgbtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = edtID.getText().toString();
                String name = edtName.getText().toString();
                String age = edtAge.getText().toString();
                String gen = gender;
                String vol = tvVolume.getText().toString();
                String time = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis()));

                // Printing needs the Bluetooth printer link; without it only a longer toast is
                // shown. Unlike Save, printing leaves the fields and buttons as they are.
                if (WorkService.isConnected()) {
                    CustomToast.showToast(getActivity(), getActivity().getString(R.string.print), 1000);
                    BTPrinter.printReport(getActivity(), id, name, age, gen, time, vol, listImageInfo);
                } else {
                    CustomToast.showToast(getActivity(), getActivity().getString(R.string.printer_disconnected), 2000);
                }

            }
        });

        btnGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modulo maps the counter onto GENDERS order. For example, counter 4 (phantom)
                // plus one gives 5 % 5 = 0, male again. A -1 from an unknown stored gender becomes
                // 0, which is also male.
                genderNum++;
                int cmd = 0;
                String toastString = "";
                if (genderNum % 5 == 0) {
                    gender = "male";
                    toastString = getResources().getString(R.string.male);
                    cmd = 13;
                    btnGender.setImageResource(R.drawable.ic_gender_male);
                } else if (genderNum % 5 == 1) {
                    gender = "female";
                    toastString = getResources().getString(R.string.female);
                    cmd = 14;
                    btnGender.setImageResource(R.drawable.ic_gender_female);
                } else if (genderNum % 5 == 2) {
                    gender = "femaleH";
                    toastString = getResources().getString(R.string.femaleH);
                    cmd = 15;
                    btnGender.setImageResource(R.drawable.ic_gender_femaleh);
                } else if (genderNum % 5 == 3) {
                    gender = "child";
                    toastString = getResources().getString(R.string.child);
                    cmd = 16;
                    btnGender.setImageResource(R.drawable.ic_gender_child);
                } else if (genderNum % 5 == 4) {
                    gender = "phantom";
                    toastString = getResources().getString(R.string.phantom);
                    cmd = 17;
                    btnGender.setImageResource(R.drawable.ic_gender_phantom);
                }
                //保存到数据库
                OrmliteUtils.updateSettingsValue(getActivity(), "gender", gender);
                //发送到机器
                TCPInstance.getInstance().send(cmd);
                //Toast提示
                CustomToast.showToast(getActivity(), toastString, 500);
            }
        });
        //主要的功能，此全局监听适用在第一次layout，内容宽高变化时触发。
        final ViewTreeObserver observer = view.getViewTreeObserver();
        // A one-element array lets the anonymous listener change a flag held by a final local. The
        // listener stays registered, so this flag limits the work to the first layout.
        final boolean[] isInited = {false};
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isInited[0]) {
                    Log.i("imageViewRealtime", imageViewRealtime.getWidth() + " " + imageViewRealtime.getHeight());
                    // Runs only once the view has real sizes. setMODE draws backgrounds at
                    // imageViewRealtime's width and height, which are 0 before layout.
                    initViewSettings(getActivity());
                    DISPLAY_WIDTH = imageViewRealtime.getWidth();
                    DISPLAY_HEIGHT = imageViewRealtime.getHeight();
                    isInited[0] = true;
                }
            }
        });
        return view;
    }

    /**
     * Delivered on the main thread because every branch touches views; message codes not listed
     * here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        if (msg.what == Global.MESSAGE_IMAGE_DATA) {
            //接收到图片
            handleImageDataMessage(msg);
        } else if (msg.what == Global.MESSAGE_REAL_FPS) {
            //显示帧率
            tvFpsSpeed.setText(msg.getData().getInt("realFps") + "fps");
        } else if (msg.what == Global.MESSAGE_EXPERT_MODE) {
            //切换到专家模式
            setMODE(EXPERT_MODE);
        } else if (msg.what == Global.MESSAGE_EASY_MODE) {
            //切换到简单模式
            setMODE(EASY_MODE);
        } else if (msg.what == Global.MESSAGE_BRIGHT_VISIBLE) {
            //设置界面是否显示亮度
            tvBright.setVisibility(View.VISIBLE);
        } else if (msg.what == Global.MESSAGE_BRIGHT_INVISIBLE) {
            //设置界面是否显示亮度
            tvBright.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the view for the new mode. With a stored scan image it uses that first image and its
     * two edge arrays; without one it draws a blank background for the mode. Expert draws at a
     * fixed 500 by 400, like live frames, while easy draws at the view's own size.
     */
    private void setMODE(int MODE) {
        this.MODE = MODE;
        Bitmap bitmap;
        if (MODE == EXPERT_MODE) {
            if (listImageInfo.size() != 0) {
                //已有图片
                bitmap = BladderBMP.createBladderExpertModeBitmap(
                        listImageInfo.get(0).imageData,
                        500,
                        400,
                        listImageInfo.get(0).fringeData[0],
                        listImageInfo.get(0).fringeData[1],
                        getResources().getColor(R.color.lime));
                imageViewRealtime.setImageBitmap(bitmap);
            } else {
                //没有图片
                bitmap = BladderBMP.createExpertModeBackground(getActivity(), imageViewRealtime.getWidth(), imageViewRealtime.getHeight());
                imageViewRealtime.setImageBitmap(bitmap);
            }
        } else if (MODE == EASY_MODE) {
            if (listImageInfo.size() != 0) {
                //已有图片
                bitmap = BladderBMP.createBladderEasyModeVectorBitmap(
                        getActivity(),
                        imageViewRealtime.getWidth(),
                        imageViewRealtime.getHeight(),
                        listImageInfo.get(0).fringeData[0],
                        listImageInfo.get(0).fringeData[1],
                        getResources().getColor(R.color.lime));

                imageViewRealtime.setImageBitmap(bitmap);
            } else {
                //没有图片
                bitmap = BladderBMP.createEasyModeBackground(getActivity(), imageViewRealtime.getWidth(), imageViewRealtime.getHeight());
                imageViewRealtime.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * Posts MESSAGE_PRE_SCANNING or MESSAGE_SCAN_FINISHED once per change. Pre-scanning closes any
     * alarm, resets the volume, drops the previous scan's images and locks Save, Print and gender
     * so they cannot act on a scan in progress. Finishing unlocks all three.
     */
    private void setScanStatus(int status) {
        if (ScanStatus != status) {
            ScanStatus = status;
            Message msg = new Message();

            if (status == PRE_SCANNING) {
                //通知进入扫描准备状态
                msg.what = Global.MESSAGE_PRE_SCANNING;
                EventBus.getDefault().post(msg);
                if (urineAlarmFragment != null) {
                    urineAlarmFragment.dismiss();
                }
                tvVolume.setText("000ml");
                listImageInfo.clear();
                btnSave.setEnabled(false);
                imgbtnPrint.setEnabled(false);
                btnGender.setEnabled(false);
                WorkService.shutdownClientAsync();
            } else if (status == SCAN_FINISHED) {
                //通知扫描完成
                msg.what = Global.MESSAGE_SCAN_FINISHED;
                EventBus.getDefault().post(msg);
                btnSave.setEnabled(true);
                imgbtnPrint.setEnabled(true);
                btnGender.setEnabled(true);
            }
        }
    }

    /**
     * Decodes one packet into fresh buffers through JNI, draws it, and acts on its frame number.
     */
    private void handleImageDataMessage(Message msg) {
        Bitmap bitmap;

        byte[] data = msg.getData().getByteArray("datapacket");
        // Output buffers that the native decoder fills. A good packet fills exactly 200000 image
        // bytes, and the single-element arrays carry the scalar results back out.
        byte[] realImage = new byte[200000];
        char[][] fringeData = new char[2][50];
        char[] fringeX = new char[50];
        char[] fringeY = new char[50];
        byte[] imageSeq = new byte[1];
        char[] time = new char[1];
        char[] bright = new char[1];
        char[] vol = new char[1];
        char[] note = new char[1];

        int len = 0;
        try {
            // The native call takes the Y array before the X array, while fringeData stores X
            // first, matching the BladderBMP calls. If decoding throws, len stays 0 and the length
            // check below drops the packet.
            len = JNI.decodePackage(data, realImage, data.length, fringeY, fringeX, imageSeq, time, bright, vol, note);
        } catch (Exception e) {

        } finally {
            fringeData[0] = fringeX;
            fringeData[1] = fringeY;
        }

        byte picNum = imageSeq[0];
        // Packets of the wrong length, or with a frame number above 15, are dropped before any
        // view changes.
        if (len != 200000 || picNum > 15) {
            return;
        }

        // Frames 0 and 15 both start a new scan. Because setScanStatus acts only on a change, this
        // reset happens once per scan, before the frame is drawn.
        if (picNum == 0 || picNum == 15) {
            //进入扫描准备状态
            setScanStatus(PRE_SCANNING);
        }

        // The char widens to its number, so a brightness of 37 shows as 0037.
        int realtimeBright = bright[0];


        tvBright.setText(String.format("%04d", realtimeBright));
        tvRealImageNum.setText(String.format("%02d", picNum));

        int color = getResources().getColor(R.color.lime);
        // Every accepted frame is drawn. Expert draws the raw image at 500 by 400, and easy draws
        // only the edge outline at the view's size.
        if (MODE == EXPERT_MODE) {
            bitmap = BladderBMP.createBladderExpertModeBitmap(realImage,
                    500, 400, fringeX, fringeY, color);
            imageViewRealtime.setImageBitmap(bitmap);

        } else if (MODE == EASY_MODE) {
            bitmap = BladderBMP.createBladderEasyModeVectorBitmap(getActivity(), imageViewRealtime.getWidth(), imageViewRealtime.getHeight(), fringeX, fringeY, color);

            imageViewRealtime.setImageBitmap(bitmap);
        }

        // For frame 0 the reset already ran above, so this call changes nothing more.
        if (picNum == 0) {
            //进入扫描准备状态
            setScanStatus(PRE_SCANNING);
        } else if (picNum == 1) {
            //扫描完成
            setScanStatus(SCAN_FINISHED);

            // Frame 1 ends the scan. The status is set before this duplicate check, so a repeated
            // frame 1 still leaves the scan finished but is not acknowledged, stored or alarmed
            // again.
            for (BladderImageInfo img : listImageInfo) {
                if (img.picNum == picNum) {
                    //防止重复接收第一张。
                    return;
                }
            }
            // Acknowledges the frame number to the device over TCP before storing it.
            TCPInstance.getInstance().send(WifiProtocol.getProtocolImageNum(picNum));

            // Keeps the realImage buffer itself with the edge arrays. Each packet allocates new
            // buffers, so later frames do not overwrite it.
            BladderImageInfo image = new BladderImageInfo(picNum, realImage, fringeData, time[0], note[0]);
            listImageInfo.add(image);
            tvRealImageNum.setText("1/1");
            tvVolume.setText(String.format("%03d", (int) vol[0]) + "ml");


//          保存之后，如果尿量大于报警值，报警提醒。

            String str = OrmliteUtils.getSettingValueByName(getActivity(), "alertthreshold");
            // Only the first two characters of the stored threshold take part. A stored value
            // shorter than two characters makes substring throw.
            String alertThredHold = str.substring(0, 2);
            // Zero-padded like the shown volume, so the character-by-character compare orders
            // volumes up to 999 ml: "20" (200ml) against "085ml" stays positive, against "250ml"
            // it gives a value ≤ 0 and the alarm opens.
            String currentVol = String.format("%03d", (int) vol[0]) + "ml";
            if (alertThredHold.compareToIgnoreCase(currentVol) <= 0) {
                //弹出报警窗口。
                urineAlarmFragment = new UrineAlarmFragment();
                Bundle bundle = new Bundle();
                bundle.putString("volume", String.format("%03d", (int) vol[0]) + "ml");
                urineAlarmFragment.setArguments(bundle);

                // Shown with an empty tag; the reference kept in urineAlarmFragment lets the next
                // pre-scan dismiss it.
                urineAlarmFragment.show(getFragmentManager(), "");
            }
        }
    }

    /**
     * Applies the theme, then the stored brightness, gender and user mode. A value outside the
     * listed cases leaves that view unchanged; an unknown gender is still copied into gender, with
     * genderNum set to -1.
     */
    private void initViewSettings(Context context) {
        ThemeUtil.setTheme(getActivity());
        //亮度
        switch (OrmliteUtils.getSettingValueByName(context, "brightness")) {
            case "yes":
                tvBright.setVisibility(View.VISIBLE);
                break;
            case "no":
                tvBright.setVisibility(View.INVISIBLE);
                break;
        }
        //gender
        String genderValue = OrmliteUtils.getSettingValueByName(context, "gender");
        gender = genderValue;
        genderNum = GENDERS.indexOf(genderValue);
        switch (genderValue) {
            case "male":
                btnGender.setImageResource(R.drawable.ic_gender_male);
                break;
            case "female":
                btnGender.setImageResource(R.drawable.ic_gender_female);
                break;
            case "femaleH":
                btnGender.setImageResource(R.drawable.ic_gender_femaleh);
                break;
            case "phantom":
                btnGender.setImageResource(R.drawable.ic_gender_phantom);
                break;
            case "child":
                btnGender.setImageResource(R.drawable.ic_gender_child);
                break;
        }
        //User Mode
        String userMode = OrmliteUtils.getSettingValueByName(context, "usermode");
        switch (userMode) {
            case "easy":
                setMODE(EASY_MODE);
                break;
            case "expert":
                setMODE(EXPERT_MODE);
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery as the views are torn down, matching the register in onCreateView.
        EventBus.getDefault().unregister(this);
    }

}
