/*
 * Application entry point that, on each process start, installs a default cookie manager,
 * initializes Firebase, enables vector drawables from resources, creates a high-importance alert
 * notification channel on Android 8.0 and later, and copies three bundled sounds to shared
 * storage, listing each in the media store. The channel's sound is the bus horn raw resource,
 * addressed by an android.resource URI. insertAudioResource gives up silently on a read, folder or
 * write failure, and that sound is then simply skipped.
 */
package com.jallalin.eschool;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;

public class GeocrateSchool extends Application
{
    /**
     * Copies one raw resource to the audio folder under external storage and lists it in the media
     * store as a ringtone, notification and alarm sound. A failing step ends the method with
     * nothing reported, and the later steps do not run.
     */
    private void insertAudioResource(String title, String filename, int resId)
    {
        /* Open raw resource as byte */

        InputStream inputStream = getBaseContext().getResources().openRawResource(resId);

        byte[] byteArray;

        try
        {
            // The whole resource is held in memory before any file is touched, so a read failure
            // leaves storage unchanged.
            byteArray = new byte[inputStream.available()];

            inputStream.read(byteArray);

            inputStream.close();
        }
        catch (IOException e)
        {
            return;
        }

        /* Create Audio directory if it does not exists */

        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Example: with external storage at /storage/emulated/0 the sounds land in
        // /storage/emulated/0/GeocrateSchool/Audio/.
        String audioFolder = absolutePath + "/GeocrateSchool/Audio/";

        File folder = new File(audioFolder);

        if (!folder.exists())
        {
            // mkdirs also creates missing parent folders; if it reports failure, the sound is not
            // written.
            if (!folder.mkdirs())
            {
                return;
            }
        }

        /* Create audio file */

        try
        {
            // The filename is used as given, with no extension, and an existing file of that name
            // is overwritten.
            try (FileOutputStream fileOutputStream = new FileOutputStream(audioFolder + filename))
            {
                fileOutputStream.write(byteArray);

                fileOutputStream.flush();
            }
        }
        catch (FileNotFoundException e)
        {
            return;
        }
        catch (IOException e)
        {
            return;
        }

        /* Insert to Android Media Store */

        File audio = new File(audioFolder, filename);

        ContentValues values = new ContentValues(4);

        // The absolute path stored here is also the key that the update below matches on.
        values.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());

        values.put(MediaStore.Audio.Media.TITLE, title);

        values.put(MediaStore.Audio.Media.SIZE, audio.length());

        // The app's own name string is recorded as the artist.
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");

        // These flags offer the file as a ringtone, notification and alarm sound, but not as
        // music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

        values.put(MediaStore.Audio.Media.IS_ALARM, true);

        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content URI is picked from the file path, choosing between the internal and external
        // audio tables.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(audio.getAbsolutePath());

        // The row from an earlier start is updated, so each sound is listed once.
        if (getContentResolver().update(uri, values, MediaStore.Audio.Media.DATA + "=?", new String[] { audio.getAbsolutePath() }) == 0)
            getContentResolver().insert(uri, values);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any networking, so users of the default handler keep cookies in memory for
        // the life of the process.
        CookieHandler.setDefault(new CookieManager());

        FirebaseApp.initializeApp(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Notification channels exist only from API 26; earlier versions skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String description = getString(R.string.alert_channel_description);

            // Notifications must be posted with the id ALERT_CHANNEL to use this channel; the
            // description string also serves as the channel name users see.
            NotificationChannel channel = new NotificationChannel("ALERT_CHANNEL", description, NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription(description);

            channel.enableLights(true);

            channel.enableVibration(true);

            channel.setLightColor(Color.RED);

            String packageName = getPackageName();

            Uri audioUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.bus_horn);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()

                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)

                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)

                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)

                    .build();

            // Sound and attributes must be set before createNotificationChannel, because the
            // system keeps a channel's first settings once it exists.
            channel.setSound(audioUri, audioAttributes);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // If getSystemService returns null, no channel is created and start-up goes on.
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Runs on every process start on the main thread, including the file writes and
        // media-store updates or inserts.
        insertAudioResource("Bus Horn", "bus_horn", R.raw.bus_horn);

        insertAudioResource("Siren", "siren", R.raw.siren);

        insertAudioResource("Van Horn", "van_horn", R.raw.van_horn);
    }
}
