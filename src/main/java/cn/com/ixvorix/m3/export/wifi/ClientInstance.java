package cn.com.ixvorix.m3.export.wifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.export.TransferListener;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.utils.DataUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class ClientInstance {
    private static final ClientInstance instance = new ClientInstance();
    private Context context;

    private Socket socketTcp;
    private InetSocketAddress endPoint;
    private DataOutputStream outStream;
    private TransferListener transferListener;
    private volatile boolean isThreadRunning = true;
    /**
     * The transfer thread started last. stopAPTrasfer interrupts it, so a wait to reconnect ends at once, and an
     * earlier thread ends at its next check instead of sending beside a newer one.
     */
    private volatile Thread tcpThread;

    private ClientInstance() {

    }

    public static ClientInstance getInstance() {
        return instance;
    }

    public ClientInstance init(Context context) {
        this.context = context;
        endPoint = new InetSocketAddress("192.168.0.1", 8885);
        socketTcp = new Socket();
        return instance;
    }

    public ClientInstance setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
        return instance;
    }

    public ClientInstance stopAPTrasfer() {
        isThreadRunning = false;
        if (null != tcpThread) {
            tcpThread.interrupt();
        }

        try {
            if (null != socketTcp) {
                socketTcp.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("APClientInstance", "stopAPClientTrasfer");
        return instance;
    }

    /**
     * Returns an {@code InetAddress} object encapsulating what is most likely the machine's LAN IP address.
     * <p/>
     * This method will scan all IP addresses on all network interfaces on the host machine to determine the IP
     * address most likely to be the machine's LAN address. If the machine has multiple IP addresses, this method will
     * prefer a site-local IP address (e.g. 192.168.x.x or 10.10.x.x, usually IPv4) if the machine has one (and will
     * return the first site-local address if the machine has more than one), but if the machine does not hold a
     * site-local address, this method will return simply the first non-loopback address found (IPv4 or IPv6).
     * <p/>
     * If this method cannot find a non-loopback address using this selection algorithm, it will fall back to
     * calling and returning the result of JDK method {@code InetAddress.getLocalHost}.
     * Returns null if the address cannot be determined.
     */
    private InetAddress getLocalHostLANAddress() {
        try {
            InetAddress candidateAddress = null;
            // Iterate all NICs (network interface cards)...
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements(); ) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress()) {

                        if (inetAddr.isSiteLocalAddress()) {
                            // Found non-loopback site-local address. Return it immediately...
                            return inetAddr;
                        } else if (candidateAddress == null) {
                            // Found non-loopback address, but not necessarily site-local.
                            // Store it as a candidate to be returned if site-local address is not subsequently found...
                            candidateAddress = inetAddr;
                            // Note that we don't repeatedly assign non-loopback non-site-local addresses as candidates,
                            // only the first. For subsequent iterations, candidate will be non-null.
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                // We did not find a site-local address, but we found some other non-loopback address.
                // Server might have a non-site-local address assigned to its NIC (or it might be running
                // IPv6 which deprecates the "site-local" concept).
                // Return this non-loopback candidate address...
                return candidateAddress;
            }
            // At this point, we did not find a non-loopback address.
            // Fall back to returning whatever InetAddress.getLocalHost() returns...
            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
            if (jdkSuppliedAddress == null) {
                return null;
            }
            return jdkSuppliedAddress;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 创建通信的开端
     */
    private InetSocketAddress getEndPoint() {
        // The system property m3.upload.host, where it is set, names the receiving PC (tests and runs: this machine).
        if (System.getProperty("m3.upload.host") != null) {
            return new InetSocketAddress(System.getProperty("m3.upload.host"), 8885);
        }
        Log.i("ClientIP", getLocalHostLANAddress().getHostAddress());
        String localAddress = getLocalHostLANAddress().getHostAddress();
        String[] temp = localAddress.split("\\.");
        localAddress = temp[0] + "." + temp[1] + "." + temp[2] + ".1";
        Log.i("ServerIP", localAddress);
        return new InetSocketAddress(localAddress, 8885);
    }

    public ClientInstance startApTransfer() {
        Log.i("APClientInstance", "startApTransfer");
        isThreadRunning = true;
        tcpThread = new Thread(new Runnable() {
            @Override
            public void run() {

                List<PatientBean> patientList = PatientsFragment.exportList;
                int selectCount = patientList.size();

                int n = 0;
                Iterator<PatientBean> iterator = patientList.iterator();
                while (n != selectCount && isThreadRunning && tcpThread == Thread.currentThread()) {
                    while (iterator.hasNext() && isThreadRunning && tcpThread == Thread.currentThread()) {
                        try {
                            if (null == socketTcp) {
                                Thread.sleep(1000);
                                socketTcp = new Socket();
                            }
                            if (!socketTcp.isConnected()) {
                                socketTcp.setKeepAlive(true);
                                socketTcp.connect(getEndPoint(), 3000);
                                outStream = new DataOutputStream(socketTcp.getOutputStream());
                                if (null != transferListener) {
                                    transferListener.onConnected();
                                }
                            }
                            if (!socketTcp.isOutputShutdown()) {
                                //发送数据
                                PatientBean patientBean = iterator.next();
                                JSONObject sendJson = new JSONObject();
                                sendJson.put("uuid", patientBean.getUuid());
                                sendJson.put("equipment", "M3");
                                sendJson.put("total", "" + selectCount);
                                sendJson.put("current", "" + (n + 1));
                                sendJson.put("id", patientBean.getId());
                                sendJson.put("name", patientBean.getName());
                                sendJson.put("age", patientBean.getAge());
                                sendJson.put("gender", patientBean.getGender());
                                sendJson.put("volume", patientBean.getVolume());
                                sendJson.put("datetime", patientBean.getDatetime());
                                int imgCount = 0, middlePoint1 = 0, radius1 = 0, middlePoint7 = 0, radius7 = 0;
                                Collection<BladderInfoBean> bladerFringes = patientBean.getBladerFringes();
                                Iterator<BladderInfoBean> bladderInfoBeanIterator = bladerFringes.iterator();
                                int bladerSize = bladerFringes.size();
                                while (bladderInfoBeanIterator.hasNext()) {
                                    BladderInfoBean bladerFringe = bladderInfoBeanIterator.next();
                                    sendJson.put("image" + bladerFringe.getFrameid(), bladerFringe.getImageBytes());
                                    imgCount++;
                                    if (bladerSize == 12 && imgCount == 1) {
                                        middlePoint1 = bladerFringe.getMiddle();
                                        radius1 = bladerFringe.getRadius();
                                    }
                                    if (bladerSize == 12 && imgCount == 7) {
                                        middlePoint7 = bladerFringe.getMiddle();
                                        radius7 = bladerFringe.getRadius();
                                    }

                                    if (imgCount == 12) {
                                        Bitmap projImage = BladderBMP.createSavedProjectionBitmap(context, middlePoint1, middlePoint7, radius1, radius7);
                                        sendJson.put("image13", DataUtils.bitmapToBytes(projImage));
                                    }
                                }

                                // Frame: 4-byte big-endian length (payload + 4) followed by the JSON payload
                                byte[] dataByte = sendJson.toJSONString().getBytes();
                                int dataLen = dataByte.length + 4;
                                Log.i("DataLen", "" + dataLen);
                                byte[] lenByte = new byte[4];
                                lenByte[0] = (byte) (dataLen >> 24);
                                lenByte[1] = (byte) (dataLen >> 16);
                                lenByte[2] = (byte) (dataLen >> 8);
                                lenByte[3] = (byte) (dataLen >> 0);
                                outStream.write(lenByte);
                                outStream.write(dataByte);

                                if (null != transferListener) {
                                    transferListener.onProgress(n + 1, selectCount);
                                }

                                Log.i("ThreadSend", "sending");
                                iterator.remove();
                                n++;
                            } else {
                                socketTcp.setKeepAlive(true);
                                socketTcp.connect(getEndPoint(), 3000);
                                if (null != transferListener) {
                                    transferListener.onConnected();
                                }
                            }
                        } catch (Exception e) {
                            if (null != transferListener) {
                                transferListener.onError("Send Failed " + e.toString() + "\n");
                            }
                            Log.i("Exception Snd", "" + e.getMessage());
                            try {
                                if (null != socketTcp) {
                                    socketTcp.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                            socketTcp = null;
                            // The patient whose send failed is still in the list: start again from it.
                            iterator = patientList.iterator();
                            break;
                        }
                    }

                }

            }
        });
        tcpThread.start();
        return instance;
    }
}
