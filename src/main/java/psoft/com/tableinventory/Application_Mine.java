/*
 * Sets up crash reporting for the whole app. The annotation tells ACRA which report fields to
 * collect, to show a toast and to send the report by mail. attachBaseContext starts ACRA.
 */
package psoft.com.tableinventory;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE},
        mailTo="crashreports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)

public class Application_Mine extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialising here rather than in onCreate lets ACRA catch crashes that happen during the
        // rest of application startup.
        ACRA.init(this);
    }

}
