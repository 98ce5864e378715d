/*
 * Shows a filterable grid of the image files (png, jpg, jpeg or gif by extension) found on
 * external storage. The tapped image's absolute path is returned to the caller in the extra
 * PICTUREPATH with RESULT_OK. Creating ImageAdapter asks for read permission on Android 6.0 and
 * later and scans only if it is already granted; otherwise onRequestPermissionsResult runs the
 * scan. aOriginalItems keeps the full sorted scan, and aPictureItems holds the filtered list the
 * grid shows, which the text watcher rebuilds on every change.
 */
package psoft.com.tableinventory;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Activity_DisplayPictures extends AppCompatActivity {

    private Activity_DisplayPictures mContext;
    /**
     * The list the grid displays and that click positions index into; the filter rebuilds it in
     * place.
     */
    private ArrayList<pictureItem> aPictureItems = new ArrayList<>();
    /**
     * Full result of the last scan, which the filter copies matching items from.
     */
    private ArrayList<pictureItem> aOriginalItems = new ArrayList<>();
    private ImageAdapter storedAdapter;
    private int iItemWidth;

    /**
     * One found image, keyed by its absolute path; scans always create it unselected.
     */
    public class pictureItem {
        private String filePath;
        private boolean selected;

        public pictureItem(String filePath, boolean selected)
        {
            this.filePath = filePath;
            this.selected = selected;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * The last path segment, used for sorting, the cell caption and filtering.
         */
        public String getFileName()
        {
            return new File(filePath).getName();

        }

    }

    /**
     * Caches a grid cell's two child views in its tag, so findViewById runs once per inflated cell
     * rather than on every bind.
     */
    static class ViewHolder {
        TextView imageTitle;
        ImageView image;
    }

    /**
     * Orders by file name only, in case-sensitive String order, so 'B.jpg' sorts before 'a.jpg'
     * because uppercase letters have lower codes.
     */
    protected class fileNameComparator implements Comparator<pictureItem> {
        public int compare(pictureItem item1, pictureItem item2) {
            return item1.getFileName().compareTo(item2.getFileName());
        }
    }

    public class ImageAdapter extends BaseAdapter {

        /**
         * fromRoot chooses between scanning all external storage and scanning only base folder 1;
         * onCreate passes false.
         */
        public ImageAdapter(boolean fromRoot){
            boolean permitted;

            //Get storage permission on runtime if need
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                permitted = getPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 10);
            else
                permitted = true;

            // Until permission is granted the list stays empty and the grid blank; the permission
            // callback then rescans.
            if (permitted) {
                searchImages(new MyUtils().getBaseFolderString(1), fromRoot);
            }

        }

        @Override
        public int getCount() {
            return aPictureItems.size();
        }

        @Override
        public pictureItem getItem(int position) {
            // Items are not served through the adapter; the click listener reads aPictureItems by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView;
            ViewHolder objHolder;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh cell is inflated only when no recycled view is offered; otherwise its cached
            // holder is reused.
            if (convertView == null) {
                retView = inflater.inflate(R.layout.griditem_picture, parent, false);
                objHolder = new ViewHolder();

                objHolder.imageTitle = (TextView) retView.findViewById(R.id.txtPictName);
                objHolder.image = (ImageView) retView.findViewById(R.id.imgPicture);

                retView.setTag(objHolder);
            } else {
                retView = convertView;
                objHolder = (ViewHolder)convertView.getTag();
            }

            pictureItem o = aPictureItems.get(position);
            objHolder.imageTitle.setText(o.getFileName());
            // Decodes through MyUtils.reduceBitmap on every bind, so a cell scrolled back into
            // view decodes its image again.
            objHolder.image.setImageBitmap(new MyUtils().reduceBitmap(mContext, o.getFilePath()));

            return retView;
        }
    }

    protected void collectPictures(File dir) {
        // listFiles yields null for a folder that can't be listed, and such a folder is skipped.
        File listFile[] = dir.listFiles();

        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    collectPictures(listFile[i]);
                } else {
                    // Extensions are compared in lowercase, so 'Photo.JPG' matches.
                    if (listFile[i].getName().toLowerCase().endsWith(".png")
                            || listFile[i].getName().toLowerCase().endsWith(".jpg")
                            || listFile[i].getName().toLowerCase().endsWith(".jpeg")
                            || listFile[i].getName().toLowerCase().endsWith(".gif"))
                    {
                        aPictureItems.add(new pictureItem(listFile[i].getAbsolutePath(), false));
                    }
                }
            }
        }
        // This runs at the end of every recursive call, so the list is sorted and copied once per
        // folder visited; the outermost call leaves the final sorted copy in aOriginalItems.
        Collections.sort(aPictureItems, new fileNameComparator());
        aOriginalItems = new ArrayList<pictureItem>(aPictureItems);
    }

    protected void searchImages(String sFolder, boolean fromRoot) {
        // Starts from a fresh list so a rescan never appends to earlier results; with no storage
        // present the grid stays empty.
        aPictureItems = new ArrayList<>();

        //If SD not present return
        if (!new MyUtils().SDisPresent(mContext)) {
            return;
        }

        File home;

        // Both branches start from the external storage root; only the folder handed to
        // collectPictures differs.
        if (fromRoot)
        {
            home = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            collectPictures(home);
        }
        else
        {
            home = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            collectPictures(new File(home, sFolder));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_pictures);

        mContext = this;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mContext.getSupportActionBar().setTitle("Kép kiválasztása");

        //Set up grid view
        GridView gridView = findViewById(R.id.gridPictures);

        storedAdapter = new ImageAdapter(false);
        gridView.setAdapter(storedAdapter);

        //On click event for selecting
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent returnIntent = new Intent();
                // position indexes the filtered list, so the returned path is that of the item as
                // it is shown.
                returnIntent.putExtra("PICTUREPATH", aPictureItems.get(position).getFilePath());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        EditText edtFilter = findViewById(R.id.edtFilter);

        // The keyboard opens at once so the user can start filtering straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        edtFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the items whose lowercased name contains the lowercased text. Empty text
                // matches every name and restores the full scan; typing 'img' keeps both
                // 'IMG_1.jpg' and 'myimg.png'.
                aPictureItems.clear();
                for (int i = 0; i < aOriginalItems.size(); i++)
                {
                    if (aOriginalItems.get(i).getFileName().toLowerCase().contains(s.toString().toLowerCase()))
                        aPictureItems.add(aOriginalItems.get(i));
                }
                storedAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    //Get permission function along android 6.0
    private boolean getPermission(String sPermission, int iCode) {
        //Check permissions
        if	(ActivityCompat.checkSelfPermission(mContext, sPermission) != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request. The answer arrives later in
            // onRequestPermissionsResult with iCode as requestCode, so this call returns false
            // right away.
            if (shouldShowRequestPermissionRationale(sPermission)) {
                requestPermissions(new String[]{sPermission}, iCode);
            } else {
                requestPermissions(new String[]{sPermission}, iCode);
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            // 10 is the request code ImageAdapter passes to getPermission.
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the base folder is rescanned and the grid told to redraw, since
                    // the adapter's own scan was skipped.
                    searchImages(new MyUtils().getBaseFolderString(1), false);
                    storedAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, "Engedély elutasítva", Toast.LENGTH_SHORT).show();
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
