/*
 * Displays one image decoded from a file path, or a placeholder view when the path is null, plus a
 * badge shown only when an image exists and isNew is set. Initial values come from the fragment
 * arguments; once showChirashi runs, its values live in the fields and, through stateSaved,
 * survive a saved state and override the arguments. onCreate restores the fields, and onCreateView
 * picks arguments or fields and draws them with showChirashi on the newly inflated view.
 */
package jp.co.taldefen.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.taldefen.R;

public class ChirashiFragment extends BaseFragment {
    private String filePath;
    private boolean isNew;
    /**
     * True means the arguments Bundle holds the current values. False means showChirashi set newer
     * values (or they were restored with this flag) that onCreateView must use instead.
     */
    private boolean stateSaved;

    public ChirashiFragment() {
        super();
        this.stateSaved = true;
    }

    /**
     * With a null view it uses getView(); if the fragment has no view yet, the lookups throw
     * NullPointerException, which is swallowed, so only the fields change and onCreateView applies
     * them later.
     */
    public void showChirashi(final String filePath, final boolean isNew, View view) {
        this.filePath = filePath;
        this.isNew = isNew;
        this.stateSaved = false;
        if(view == null) {
            view = this.getView();
        }
        try {
            ImageView newChi = (ImageView)view.findViewById(R.id.newChi);
            ImageView noChi = (ImageView)view.findViewById(R.id.noChi);
            boolean showNew = isNew;
            if (filePath != null) {
                Bitmap chiBmp = BitmapFactory.decodeFile(filePath);
                newChi.setImageBitmap(chiBmp);
                newChi.setVisibility(View.VISIBLE);
                noChi.setVisibility(View.GONE);
            }else{
                newChi.setVisibility(View.GONE);
                noChi.setVisibility(View.VISIBLE);
                showNew = false;
            }
            // isNew is stored as the badge actually shown, so a null path saves false.
            this.isNew = showNew;
            this.stateSaved = false;
            ImageView viewNew = (ImageView)view.findViewById(R.id.chiview_new);
            if(showNew) {
                viewNew.setVisibility(View.VISIBLE);
            }else{
                viewNew.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            this.filePath = savedInstanceState.getString("filePath");
            this.isNew = savedInstanceState.getBoolean("isNew");
            // A missing flag defaults to true, meaning the arguments are used.
            this.stateSaved = savedInstanceState.getBoolean("stateSaved", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_chirashi, container, false);
        String filePath = getArguments().getString("filePath", null);
        boolean isNew = getArguments().getBoolean("isNew", false);
        // Values passed to showChirashi, here or before a save, take priority over the original
        // arguments.
        if(!this.stateSaved) {
            filePath = this.filePath;
            isNew = this.isNew;
        }
        showChirashi(filePath, isNew, view);
        if(savedInstanceState != null){
            savedInstanceState.putString("filePath", this.filePath);
            savedInstanceState.putBoolean("isNew", this.isNew);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All three values are saved so onCreate can rebuild the same choice between fields and
        // arguments.
        outState.putString("filePath", this.filePath);
        outState.putBoolean("isNew", this.isNew);
        outState.putBoolean("stateSaved", this.stateSaved);
        super.onSaveInstanceState(outState);
    }
}
