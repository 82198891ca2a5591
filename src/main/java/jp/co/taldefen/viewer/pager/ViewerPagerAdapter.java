/*
 * Supplies a two-page pager: position 0 is a VideoFragment and any other position a
 * ChirashiFragment, each built by getItem with the current field values as arguments. showVideo
 * and showChirashi replace those fields, then push the new values into the live page fetched
 * through getFragment.
 */
package jp.co.taldefen.viewer.pager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util2.FileLogger;
import jp.co.taldefen.viewer.ChirashiFragment;
import jp.co.taldefen.viewer.VideoFragment;

public class ViewerPagerAdapter extends FragmentPagerAdapter {

    private String filePath;
    private boolean isNew;
    private String thumbPath;
    private String videoPath;

    /**
     * Note the argument order: videoPath comes before thumbPath.
     */
    public ViewerPagerAdapter(FragmentManager fm, String filePath, boolean isNew, String videoPath, String thumbPath) {
        super(fm);
        this.filePath = filePath;
        this.isNew = isNew;
        this.videoPath = videoPath;
        this.thumbPath = thumbPath;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        String path = null;
        Bundle args;
        if (position == 0) {
            path = this.videoPath;
            String thumbPath = this.thumbPath;
            fragment = new VideoFragment();
            args = new Bundle();
            args.putString("thumbPath", thumbPath);
            args.putString("videoPath", path);
            fragment.setArguments(args);
        } else {
            path = this.filePath;
            boolean isNew = this.isNew;
            fragment = new ChirashiFragment();
            args = new Bundle();
            args.putString("filePath", path);
            args.putBoolean("isNew", isNew);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /** Two pages: the video (0) and the chirashi (1). */
    @Override
    public int getCount() {
        return 2;
    }

    public void showChirashi(ViewPager pager, String filePath, boolean isNew) {
        try {
            // The fields are updated first, so a page built later by getItem gets these values even when
            // the live page cannot be updated.
            this.filePath = filePath;
            this.isNew = isNew;
            // If the live page has no view yet, its showChirashi keeps the values for its own
            // onCreateView; any exception here is logged, not thrown.
            ChirashiFragment fragment = (ChirashiFragment)getFragment(pager, 1);
            fragment.showChirashi(filePath, isNew, null);
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }

    public void showVideo(ViewPager pager, String videoPath, String thumbPath) {
        try {
            this.videoPath = videoPath;
            this.thumbPath = thumbPath;
            VideoFragment fragment = (VideoFragment)getFragment(pager, 0);
            // With a null view, loadVideo does nothing when the video path is unchanged.
            fragment.loadVideo(videoPath, thumbPath, null);
        } catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }

    /**
     * instantiateItem looks up the fragment the FragmentManager already holds for this position
     * and calls getItem only when none is found.
     */
    public Fragment getFragment(ViewPager pager, int position) {
        return (Fragment)instantiateItem(pager, position);
    }
}
