package psoft.com.tableinventory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A beállítások képernyője: a PrefsFragment-et jeleníti meg. A USERTYPE extrát a fragment
 * olvassa ki az activity intentjéből.
 */
public class PreferenceActivity_Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Beállítások");

        // Elforgatás után a FragmentManager maga állítja vissza a fragmentet
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    /**
     * Visszaállítás után hívja a PrefsFragment: az Activity_StartMenu a RESTART jelzésre újranyitja
     * a beállításokat, így a visszatöltött értékek látszanak.
     */
    public void restartFragment() {
        Intent intent = new Intent();
        intent.putExtra("RESTART", true);
        // The result is set before finish() so that this intent, with RESTART, is what the caller
        // receives; finishing without it would return RESULT_CANCELED and no data, and the
        // settings would not be reopened.
        setResult(RESULT_OK, intent);
        finish();
    }
}
