package com.quatanor.weex.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MService extends Service {
    /**
     * Volatile so the change made in onDestroy on the main thread is seen by GoTask's loop.
     */
    private volatile boolean running;

    //创建服务时调用
    @Override
    public void onCreate() {
        System.out.println("MService:onCreate");
        System.out.println("MService:thread start");
        // Set before the thread starts, so an onDestroy that comes first is not undone.
        running = true;
        new GoTask().start();
    }

    //销毁服务时调用
    @Override
    public void onDestroy() {
        System.out.println("MService:onDestroy");
        running = false;
    }

    // binding is not supported
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // saves the storage every 3 seconds until the service is destroyed
    private class GoTask extends Thread {
        public void run() {
            while (MService.this.running) {
                try {
                    // The first save happens 3 s after start. An interrupt is only logged and the
                    // loop continues.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println("MService:thread running");

                try {
                    // After running is cleared, one final save still happens before the loop
                    // condition is rechecked.
                    MWXStorage.getInstance(null).saveAll(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            System.out.println("MService:thread finished");
        }
    }
}
