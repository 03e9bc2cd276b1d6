/*
 * Turns incoming Firebase data messages into broadcasts inside the app, a notification and, for
 * private messages, a stored chat entry. onMessageReceived parses the JSON under the
 * "notification" data key and passes its body, title and icon to sendNotification. That method
 * splits the body into sender and text at the first colon and drops "Date Smart" messages from
 * blocked senders. It then broadcasts "messageReceived", saves private messages to the app
 * database and broadcasts them under the sender's name. It posts the notification only when the
 * app is not in the foreground, and finally broadcasts "refreshFragments".
 */
package zensatec.datesmart.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import zensatec.datesmart.R;
import zensatec.datesmart.activity.ApplicationClass;
import zensatec.datesmart.activity.MainActivity;
import zensatec.datesmart.components.ChatMessage;
import zensatec.datesmart.helpers.Constants;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DateSmartFirebaseMessagingService extends FirebaseMessagingService
{
    final String TAG = DateSmartFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        JSONObject notification;
        // A message without the "notification" data entry, such as a notification-only one, shows
        // nothing.
        if (remoteMessage.getData().get("notification") == null) {
            return;
        }
        try {
            // If the entry is not valid JSON, or has no "body", "title" or "icon", the
            // JSONException is caught here and nothing is shown or broadcast.
            notification = new JSONObject(remoteMessage.getData().get("notification"));

            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("notification"));

            }
            // Check if message contains a data payload.
            if (remoteMessage.getData() != null) {
                Log.d(TAG, "Message Notification Body: " + notification.get("body"));
            }
            sendNotification(notification.get("body").toString(),
                    notification.get("title").toString(),
                    notification.get("icon").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    private void sendNotification(String body, String title, String iconId) {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity, and CLEAR_TOP finishes any activities above
        // an existing instance of it. FLAG_ONE_SHOT below lets the PendingIntent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this ).setAutoCancel(true)

                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // On API 21 and later the launcher icon also serves as the large icon and the accent
        // colour is transparent. Older versions get only the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            notificationBuilder.setColor(getResources()
                    .getColor(android.R.color.transparent));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher));
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent receivedMessage = new Intent();
        receivedMessage.setAction("messageReceived");
        receivedMessage.setPackage(getPackageName());

        // ": *" matches the first colon and any spaces after it. For example, the body "user1
        // (Private Message): hi" gives fromUserName "user1 (Private Message)" and message "hi". A
        // body with no colon leaves both empty.
        Pattern pattern=Pattern.compile(": *");
        Matcher matcher = pattern.matcher(body);
        String fromUserName = new String();
        String message = new String();
        if(matcher.find()){
            fromUserName = body.substring(0, matcher.start());
            message = body.substring(matcher.end());
        }
        // Only messages titled "Date Smart" are checked. The lookup strips "(Private Message)" and
        // every space from the name, so "user1 (Private Message)" is checked as "user1".
        if(title.equalsIgnoreCase("Date Smart") &&
                ApplicationClass.getDBInstance().isUsernameBlocked( fromUserName.replace("(Private Message)", "").replace(" ", ""))) {
            return;
        }
        receivedMessage.putExtra("messageReceived", message);
        receivedMessage.putExtra("messageFrom", fromUserName);
        // The icon string is sent as an int profile-picture id, so it has to parse as a decimal
        // integer.
        receivedMessage.putExtra("profilePicture", Integer.parseInt(iconId));
       this.sendBroadcast(receivedMessage);

        if(title.equalsIgnoreCase("Date Smart")){
            // The same cleaned name becomes the chat key in the database and the action of the
            // broadcast below.
            fromUserName = fromUserName.replace("(Private Message)", "").replace(" ", "");
            if(ApplicationClass.getDBInstance().isUsernameBlocked(fromUserName)){
                return;
            }
            // The message is stamped with the time it arrived on this device.
            ChatMessage receviedChatMessage = new ChatMessage(message, fromUserName, Calendar.getInstance(), Integer.parseInt(iconId));
            ApplicationClass.getDBInstance().receivedPersonalMessage(receviedChatMessage, fromUserName, 0);

            Intent privateMessageReceived = new Intent();
            // Because the action is the sender's name, only receivers registered for that exact
            // name get this broadcast.
            privateMessageReceived.setAction(fromUserName.trim());
            privateMessageReceived.setPackage(getPackageName());
            privateMessageReceived.putExtra("messageReceived", message);
            privateMessageReceived.putExtra("messageFrom", fromUserName);
            privateMessageReceived.putExtra("profilePicture", Integer.parseInt(iconId));
            this.sendBroadcast(privateMessageReceived);



        }
        // The fixed id 0 means each new notification replaces the one before it rather than
        // stacking.
        if(!Constants.Utils.isForeground("com.zensatec.datesmart",this)) {
            notificationManager.notify( 0,
                    notificationBuilder.build());

        }

        // This is sent after any database save above, so receivers that reload will find the new
        // message.
        Intent refreshFragments = new Intent();
        refreshFragments.setAction("refreshFragments");
        sendBroadcast(refreshFragments);
    }
}
