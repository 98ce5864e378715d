/*
 * Shows one product in a full-size view, with its name, type, size and category. The activity
 * reads the PRODUCTID extra and runs one joined query through DbHandler.selectRecords. It decodes
 * the product's picture from external storage and fills the text views from the first result row.
 * The window background is transparent, and tapping the image finishes the activity.
 */
package psoft.com.tableinventory;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Activity_ShowBigPicture extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_picture);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The product ID is placed straight into the WHERE clause below, so the caller must pass
        // the PRODUCTID extra as a string holding a numeric ID.
        String productID = getIntent().getExtras().getString("PRODUCTID");
        DbHandler dbHandler = new DbHandler(Activity_ShowBigPicture.this);
        // The LEFT OUTER JOINs keep the product row even when it has no size or category; those
        // two values then come back as null. Only row 0 is read, so the product must exist.
        ArrayList<Map<String, String>> productDetails = dbHandler.selectRecords("SELECT picture, productName, type, productSize, categoryName FROM products " +
                "LEFT OUTER JOIN productSizes ON (products.sizeID = productSizes.sizeID)" +
                "LEFT OUTER JOIN categories ON (products.categoryID = categories.categoryID)" +
                "WHERE productID = " + productID);

        ImageView imgBigProductImage = (ImageView) findViewById(R.id.imgBigProductImage);
        // The stored picture value is a path relative to the external storage root, not an
        // absolute path.
        File imgFile = new File(Environment.getExternalStorageDirectory(), productDetails.get(0).get("picture"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory.decodeFile returns null when the file is missing or unreadable, and
        // setImageBitmap(null) then leaves the image empty.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.toString(), options);
        imgBigProductImage.setImageBitmap(bitmap);
        // Tapping the picture is the way this view closes itself.
        imgBigProductImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tvFullProduductName)).setText(productDetails.get(0).get("productName"));
        ((TextView) findViewById(R.id.tvProductType)).setText(productDetails.get(0).get("type").equals("0") ? "Tábla" : "Matrica");
        ((TextView) findViewById(R.id.tvProductType)).setBackgroundColor(productDetails.get(0).get("type").equals("0") ? getResources().getColor(R.color.lightblue) : getResources().getColor(R.color.red));
        ((TextView) findViewById(R.id.tvProductSize)).setText(productDetails.get(0).get("productSize"));
        ((TextView) findViewById(R.id.tvProductCategory)).setText(productDetails.get(0).get("categoryName"));

    }

}
