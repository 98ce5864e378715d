/*
 * Stateless helpers: every method works only on its arguments and the Context it is given, so
 * callers simply create new MyUtils() wherever they need one. They cover external-storage folders,
 * the default SharedPreferences with their XML backup and restore, error dialogs forced onto the
 * main thread, bitmap loading with downsampling, height animations and alarms. Database backup
 * copies the app database file out; restore first has DbHandler validate the source, then removes
 * SQLite side files and overwrites the target.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Közös segédfüggvények: mappák, beállítások, üzenetek, képek, mentés és visszaállítás.
 */
public class MyUtils {

    // 0: beállítások és adatbázis másolat, 1: képek, 2: tábla txt fájlok, 3: zip, xls, dbVersion.txt
    private static final String[] BASE_FOLDERS = {"TableInventory/Settings", "TableInventory/Pictures",
            "TableInventory/Tables", "TableInventory"};

    /**
     * folder must be 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getBaseFolderString(int folder) {
        return BASE_FOLDERS[folder];
    }

    /**
     * Resolved against the external storage root, e.g. getBaseFolder(1) gives
     * <root>/TableInventory/Pictures.
     */
    public File getBaseFolder(int folder) {
        return new File(Environment.getExternalStorageDirectory(), getBaseFolderString(folder));
    }

    /**
     * Létrehozza a mappát, ha még nincs meg. Igaz, ha a mappa létezik vagy sikerült létrehozni.
     */
    public boolean dirChecker(String path) {
        File dir = new File(path);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists; a regular file at path gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A beállítás értéke szövegként; nem szöveges tárolt érték esetén annak szöveges alakja.
     */
    public String readSetting(Context context, String key, String defaultValue) {
        // getAll().get avoids the ClassCastException that getString throws for non-string values,
        // so a stored boolean true comes back as "true".
        Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public void writeSetting(Context context, String key, String value) {
        // commit writes synchronously on the calling thread; its success flag is dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * mode 0: billentyűzet elrejtése, egyébként megjelenítése.
     */
    public void showHideKeyboard(Context context, final View view, int mode) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input service or a null view makes the call a no-op.
        if (imm == null || view == null)
            return;
        if (mode == 0) {
            // Only the window token is needed, so the view does not have to hold focus.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            view.requestFocus();
            // Az ablak még nem biztos, hogy kész (pl. onCreate-ben), ekkor később próbáljuk újra
            if (!imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
                // A single retry, posted to run after the view's pending layout work; a second
                // failure is not retried.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    }

    public void singleError(Context context, String message) {
        // The empty title makes WriteError fall back to the app label.
        WriteError(context, message, "");
    }

    /**
     * Hibaüzenet ablak "Rendben" gombbal. Háttérszálból hívva a fő szálon jelenik meg.
     */
    public void WriteError(final Context context, final String message, final String title) {
        if (context == null)
            return;
        // Off the main thread the call reposts itself to the main looper, where this check passes
        // on the second pass.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WriteError(context, message, title);
                }
            });
            return;
        }
        // A finishing Activity gets no dialog, since adding a window to it can fail.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(title)
                        ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                .setMessage(message)
                .setPositiveButton("Rendben", null)
                .show();
    }

    /**
     * Hosszú Toast; a -1 szín az alapértelmezettet jelenti. Újabb API-kon a getView() null lehet,
     * ekkor a színezés elmarad.
     */
    public void myToast(Context context, String text, int textColor, int backgroundColor) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        View view = toast.getView();
        if (view != null) {
            // SRC_IN tints the existing background shape instead of replacing it with a flat
            // rectangle.
            if (backgroundColor != -1 && view.getBackground() != null)
                view.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            TextView tv = (TextView) view.findViewById(android.R.id.message);
            if (textColor != -1 && tv != null)
                tv.setTextColor(textColor);
        }
        toast.show();
    }

    public boolean isEmailValid(String email) {
        // A null address gives false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * forDisplay: "yyyy.MM.dd HH:mm", egyébként fájlnévhez: "yyyyMMdd_HHmmss".
     */
    public String getCurrentDateTime(boolean forDisplay) {
        // Locale.US keeps the digits ASCII whatever the device locale is; a new formatter each
        // call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat(forDisplay ? "yyyy.MM.dd HH:mm" : "yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * A leltár txt "kulcs=érték;" soraiban az érték: encode esetén a "%", a ";" és a sortörés
     * %25, %3B és %0A alakban, a null üres szövegként áll; visszafelé ugyanez fordítva.
     */
    public String txtValue(String value, boolean encode) {
        if (value == null) {
            return "";
        }
        // The order matters: encoding replaces "%" first so the escapes it adds are not escaped
        // again, and decoding restores "%" last so "%253B" becomes "%3B", not ";". Example: "a;b%"
        // encodes to "a%3Bb%25" and decodes back to "a;b%".
        return encode ? value.replace("%", "%25").replace(";", "%3B").replace("\n", "%0A")
                : value.replace("%0A", "\n").replace("%3B", ";").replace("%25", "%");
    }

    public String getFileName(String path) {
        // Only the last path segment, e.g. "/x/y.png" gives "y.png".
        return new File(path).getName();
    }

    /**
     * A képek útvonala a külső tároló gyökeréhez képest relatív (pl. "/TableInventory/Pictures/x.png").
     */
    public Bitmap getBitmapFromFilePath(String relativePath) {
        if (TextUtils.isEmpty(relativePath))
            return null;
        // A leading slash in the child path still resolves under the storage root, not the
        // filesystem root.
        File imgFile = new File(Environment.getExternalStorageDirectory(), relativePath);
        return imgFile.isFile() ? resizeBitmap(imgFile.getAbsolutePath(), 200) : null;
    }

    /**
     * A képet úgy tölti be, hogy a nagyobbik oldala legfeljebb maxSize legyen (nagyítás nincs).
     */
    public Bitmap resizeBitmap(String absolutePath, int maxSize) {
        if (absolutePath == null || maxSize <= 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and allocates no pixels; for an unreadable
        // file they stay at or below 0 and the method returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(absolutePath, options);
        int largerSide = Math.max(options.outWidth, options.outHeight);
        if (largerSide <= 0)
            return null;

        int sampleSize = 1;
        // Picks the largest power of two that still leaves the larger side at least maxSize. For
        // 1000 px and maxSize 200: 500 and 250 still fit, 125 does not, so the sample size is 4
        // and the image decodes at about 250 px.
        while (largerSide / (sampleSize * 2) >= maxSize)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
        if (bitmap == null)
            return null;

        largerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling alone overshoots, so the exact scale to maxSize follows; Math.max(1, …) keeps a
        // very thin image from getting a zero dimension.
        if (largerSide > maxSize) {
            float scale = (float) maxSize / largerSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same object when nothing changes, and recycling it
            // then would free the result.
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    public Bitmap reduceBitmap(Context context, String absolutePath) {
        // 100 dp in pixels, e.g. a 300 px limit at density 3.
        return resizeBitmap(absolutePath, rightMeasure(context, 100));
    }

    /**
     * dp érték átváltása pixelre a kijelző sűrűsége alapján.
     */
    public int rightMeasure(Context context, int dp) {
        // For example 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int complementaryColor(int color) {
        // Inverts the RGB bits and forces full alpha: 0xFF336699 becomes 0xFFCC9966.
        return 0xFF000000 | (~color & 0xFFFFFF);
    }

    public void setAlarm(Context context, int requestId, long triggerAtMillis, boolean wakeup, boolean repeating) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        // The implicit action is limited to this package; requestId tells alarms apart, so setting
        // the same id again replaces the earlier alarm.
        Intent intent = new Intent("tableinventory.intent.action.ALERT").setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int type = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        // Repeating alarms fire once a day from triggerAtMillis; plain RTC alarms wait until the
        // device is awake anyway.
        if (repeating)
            alarmManager.setRepeating(type, triggerAtMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        else
            alarmManager.set(type, triggerAtMillis, pendingIntent);
    }

    public void expand(final View v) {
        View parent = (View) v.getParent();
        // Measuring against the parent's exact width gives wrapped text its real height; before
        // the parent is laid out the width is left unspecified.
        int widthSpec = parent != null && parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // 1 és nem 0: régebbi API-kon a 0 magasságú nézet animációja nem indul el
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so that later content changes can still
                // resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        v.startAnimation(a);
    }

    public void collapse(final View v) {
        // Starts from the last measured height; at the end the view is hidden and its height reset
        // to WRAP_CONTENT, so a later expand measures it afresh.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Linear shrink: a 200 px view at time 0.25 is 150 px high.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        v.startAnimation(a);
    }

    public boolean SDisPresent(Context context) {
        // Only a read-write mount counts; a read-only mount shows the error dialog and returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return true;
        singleError(context, "Nincs SD kártya!");
        return false;
    }

    public boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service or no active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A beállításokat a SharedPreferences XML formátumában menti a folder/preferences.xml fájlba,
     * soronként egy bejegyzéssel (a jelszó sorát a PrefsFragment utólag kiszűri). Szöveghalmazokat
     * nem ment.
     */
    public boolean backupPreferences(Context context, File folder) {
        Map<String, ?> all = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, "preferences.xml")), "UTF-8"));
            bw.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
            bw.newLine();
            bw.write("<map>");
            bw.newLine();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object value = entry.getValue();
                // htmlEncode escapes ampersands, angle brackets and quotes, so keys and values
                // cannot break the XML.
                String name = TextUtils.htmlEncode(entry.getKey());
                String line;
                if (value instanceof String) // sortörés kódolva, hogy a bejegyzés egy sorban maradjon
                    line = "<string name=\"" + name + "\">" + TextUtils.htmlEncode((String) value)
                            .replace("\r", "&#13;").replace("\n", "&#10;") + "</string>";
                else if (value instanceof Integer)
                    line = "<int name=\"" + name + "\" value=\"" + value + "\" />";
                else if (value instanceof Long)
                    line = "<long name=\"" + name + "\" value=\"" + value + "\" />";
                else if (value instanceof Float)
                    line = "<float name=\"" + name + "\" value=\"" + value + "\" />";
                else if (value instanceof Boolean)
                    line = "<boolean name=\"" + name + "\" value=\"" + value + "\" />";
                else
                    continue;
                // Types outside the five handled above, such as string sets, never reach this
                // point because of the continue.
                bw.write("    " + line);
                bw.newLine();
            }
            bw.write("</map>");
            bw.newLine();
            // Closed inside the try so that a failing final flush still counts as failure; the
            // catch then only closes the writer again.
            bw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * Visszatölti a mentett beállításokat a meglévők törlése nélkül (a mentésből kivett jelszó
     * helyben változatlan marad).
     */
    public boolean restorePreferences(Context context, String path) {
        File prefFile = new File(path);
        if (!prefFile.isFile()) {
            singleError(context, "Nem található a beállításokat tartalmazó állomány!");
            return false;
        }
        // No clear() on the editor, so keys missing from the file keep their current values.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        InputStream in = null;
        try {
            in = new FileInputStream(prefFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags with a name attribute are handled, so the map element and anything
            // unnamed are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getAttributeValue(null, "name");
                if (name == null)
                    continue;
                // Null for string entries; for a number element without a value the parse throws,
                // the catch aborts, and nothing is committed.
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "string":
                        // nextText returns the element text with entities decoded, so the &#10;
                        // written by the backup becomes a newline again.
                        editor.putString(name, parser.nextText());
                        break;
                    case "int":
                        editor.putInt(name, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(name, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(name, Float.parseFloat(value));
                        break;
                    case "boolean":
                        editor.putBoolean(name, Boolean.parseBoolean(value));
                        break;
                }
            }
            in.close();
            // All entries are committed together at the end, so a file that fails midway changes
            // nothing.
            return editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            singleError(context, "Nem tudtam beolvasni a beállításokat: " + e.getMessage());
            return false;
        }
    }

    /**
     * Az adatbázis másolása a folder/dbName.db fájlba.
     */
    public boolean bakcupDatabases(Context context, File folder, String dbName) {
        // A missing database returns false without any message.
        File dbFile = context.getDatabasePath(dbName);
        if (!dbFile.isFile())
            return false;
        try {
            copyFile(dbFile, new File(folder, dbName + ".db"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Az adatbázis visszaállítása, csak ha a fájl érvényes (a DbHandler saját hibaüzenetet ad).
     */
    public boolean restoreDatabases(Context context, String dbFilePath, String dbName) {
        File source = new File(dbFilePath);
        if (!source.isFile()) {
            singleError(context, "Nem található a visszaállítandó adatállomány!");
            return false;
        }
        DbHandler dbHandler = new DbHandler(context);
        boolean valid = dbHandler.checkDbIsValid(source);
        // The handler is closed before the target file is overwritten below.
        dbHandler.close();
        if (!valid)
            return false;

        File target = context.getDatabasePath(dbName);
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException(parent + " nem hozható létre");
            // Removing the SQLite journal, WAL and shared-memory files keeps the old database's
            // leftovers from being applied to the copied file.
            for (String suffix : new String[]{"-journal", "-wal", "-shm"})
                new File(target.getPath() + suffix).delete();
            copyFile(source, target);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            singleError(context, "Nem tudtam visszaállítani az adatokat: " + e.getMessage());
            return false;
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        // The nested try/finally blocks close both streams even when a write fails, the output
        // stream before the input stream.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int len;
                // Stops at end of stream, where read returns -1.
                while ((len = in.read(buffer)) > 0)
                    out.write(buffer, 0, len);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
