/*
 * Runs the native server on a background thread when it receives the start action and stops it on
 * the stop action. onStartCommand dispatches by action; for a start it reads server_id from the
 * default shared preferences, where MainActivity saved it, along with the autonomic extra.
 * startServerThread shows an ongoing notification, blocks in native startServer, then clears the
 * notification and the volatile serverStart flag. That flag makes a start that arrives during a
 * run do nothing. Binding returns a binder whose getService exposes this instance, whose
 * getConnectionState forwards to native getConn.
 */
package jp.co.valnetor.android.paxos.filesystem.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.valnetor.android.paxos.filesystem.demo01.R;

public class PFSServerService extends Service {
    private String TAG = "PFSServerService";

    public static String PFSSERVER_START = "jp.co.valnetor.pfs_demo.PFSServerStart";
    public static String PFSSERVER_STOP  = "jp.co.valnetor.pfs_demo.PFSServerStop";

    class PFSServiceBinder extends Binder {
        PFSServerService getService() {
            return PFSServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PFSServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.loadLibrary("pfs_server");

        nm = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from super is returned unchanged.
        int ret = super.onStartCommand(intent, flags, startId);

        // A null intent leaves the action empty, and that falls through to the warning branch.
        String action = "";
        if( intent != null ){
            action = intent.getAction();
        }

        if( PFSSERVER_START.equals( action ) ){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Gives -1 if no id was ever saved, and the value is passed on as it is.
            int id = pref.getInt("server_id", -1);
            int au = intent.getIntExtra("autonomic", 0);
            startServerThread(id, au);
        }else if( PFSSERVER_STOP.equals( action ) ){
            // The notification is cleared first, then native stopServer runs and the flag is reset
            // so a later start can run again.
            clearNotification();
            stopSelf();
            stopServer();
            serverStart = false;
        }else{
            Log.w(TAG, "unknown action: " + action );
        }

        return ret;
    }

    private volatile boolean serverStart = false;

    private void startServerThread(final int server_id, final int autonomic) {
        // A start that comes while a server thread is still running is ignored.
        if( serverStart ) return;

        serverStart = true;
        Thread thr = new Thread(new Runnable() {
                public void run() {
                    setNotification();
                    // Blocks until the native server returns, and its string result is not used.
                    startServer(server_id, autonomic);
                    clearNotification();
                    // The native call also returns by itself when the server ends or fails.
                    serverStart = false;
                }
            });
        thr.start();
    }

    private static final int NOTIFICATION_ID = 1234;
    private NotificationManager nm = null;

    private void setNotification(){
        Context ctx = this.getApplicationContext();
        String title = ctx.getString( R.string.app_name );
        String detail = getString(R.string.msg_notify_server_run);
        Notification notification = new Notification( R.drawable.pfs01, title, 0 );

        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens MainActivity in a new task, with NOTIFICATION_ID as the
        // request code.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_ID, notificationIntent, 0 );
        // The ongoing flag keeps the user from dismissing the notification while the server runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo( ctx, title, detail, contentIntent );

        nm.notify( NOTIFICATION_ID, notification );
    }

    private void clearNotification(){
        nm.cancel( NOTIFICATION_ID );
    }

    public String getConnectionState(int server_id){
        return getConn(server_id);
    }


    native String startServer(int serverid, int autonomic);
    native String stopServer();
    native String getConn(int line_id);
}
