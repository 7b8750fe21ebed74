/*
 * Runs a socket client to the charging back end on its own thread. run opens the connection and
 * starts a reader thread that turns each reply line into a message for the UI handler. It then
 * makes the calling thread a Looper thread, whose revHandler writes one comma-separated command
 * line per message. revHandler stays null until run reaches Looper.prepare, so a caller has to
 * wait for it before posting commands. The UI sees what 0x79 for every reply line that does not
 * trim to "started", with the raw line as obj.
 */
package com.ralvorio.www.hkapp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

//与充电后台通讯：每条命令、每条应答各一行文本
public class ClientThread implements Runnable {
    private Socket s;
    private Handler handler;       //界面线程的 Handler，接收后台应答
    public Handler revHandler;     //本线程的 Handler，接收界面发来的充电命令
    private BufferedReader br;
    private OutputStream os;
    private String ip, chongdianzhuang, iphone, zhuanghu_id, dianjia;
    private int port, duankou;

    public ClientThread(Handler handler, String ip, int port, String chongdianzhuang, int duankou,
                        String iphone, String zhuanghu_id, String dianjia) {
        this.handler = handler;
        this.ip = ip;
        this.port = port;
        this.chongdianzhuang = chongdianzhuang;
        this.duankou = duankou;
        this.iphone = iphone;
        this.zhuanghu_id = zhuanghu_id;
        this.dianjia = dianjia;
    }

    @Override
    public void run() {
        try {
            s = new Socket(ip, port);
            br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            os = s.getOutputStream();
            //读取后台应答：started 充电开始 0x78，其他 充电枪未连接 0x79
            new Thread() {
                @Override
                public void run() {
                    try {
                        String content;
                        // readLine returns null when the back end closes the stream, and that ends
                        // the reader thread. An IOException also ends it, and in both cases no
                        // further message reaches the UI.
                        while ((content = br.readLine()) != null) {
                            Message msg = new Message();
                            msg.what = content.trim().equals("started") ? 0x78 : 0x79;
                            msg.obj = content;
                            handler.sendMessage(msg);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            Looper.prepare();
            revHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only messages with what 0x345 become commands; any other code posted to
                    // revHandler is dropped without a write.
                    if (msg.what == 0x345) {
                        // Example: pile CDZ0001, duankou 1 and obj "10" give
                        // "CDZ0001,1,<iphone>,<zhuanghu_id>,<dianjia>,10" plus a newline. The
                        // newline ends the command as one line.
                        String order = chongdianzhuang + "," + duankou + "," + iphone + "," + zhuanghu_id + "," + dianjia + "," + msg.obj + "\n";
                        Log.e("充电命令", order);
                        try {
                            os.write(order.getBytes("UTF-8"));
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            Looper.loop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
