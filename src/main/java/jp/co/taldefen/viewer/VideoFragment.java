/*
 * Plays one video file in a VideoView with thumbnail, play, restart and mute controls. Playback
 * position, a completed flag and the mute choice live in the application's AppBean, so they
 * outlive the view and the fragment. onCreateView wires the listeners and calls loadVideo;
 * onPrepared then seeks to the saved position and starts unless the completed flag is set. Pausing
 * through onPause or onHidden clears the flag so onShown resumes, whereas a pause through
 * togglePlayback sets it so playback stays stopped. Paths come from the arguments until loadVideo
 * runs, then from the fields, which are kept through saved state.
 */
package jp.co.taldefen.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import app.util2.FileLogger;
import jp.co.taldefen.R;
import jp.co.taldefen.common.AppBean;

public class VideoFragment extends BaseFragment {
    /**
     * Application object cast to AppBean; set in onCreateView, so it is null before the first view
     * is built.
     */
    private AppBean app;

    /**
     * False once loadVideo has set the fields (kept across a saved state). While it is false,
     * onCreateView uses the fields instead of the arguments.
     */
    private boolean pathsLoaded = true;
    private String thumbPath;
    private String videoPath;
    /**
     * The MediaPlayer handed to onPrepared; null until the first prepare, after which setMuted and
     * onSaveInstanceState use it.
     */
    private MediaPlayer player = null;

    /**
     * Acts only when the video is playing and pausable. It records the position and clears the
     * completed flag so a later onShown resumes. IllegalStateException from the view is ignored;
     * other exceptions are logged.
     */
    public void pausePlayback() {
        View view = this.getView();
        ImageView newVideoPlay = (ImageView)view.findViewById(R.id.newVideoPlay);
        VideoView newVideoView = (VideoView)view.findViewById(R.id.newVideoView);
        try {
            if (newVideoView.isPlaying()){
                if(newVideoView.canPause()) {
                    newVideoPlay.setVisibility(View.VISIBLE);
                    newVideoView.pause();
                    app.setMovieProgress(newVideoView.getCurrentPosition());
                    app.setMovieCompleted(false);
                }
            }
        } catch (java.lang.IllegalStateException e) {}
        catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }

    /**
     * Pausing here sets the completed flag, so onShown and a later onPrepared show the play button
     * instead of starting; starting clears it. The position is stored only on pause.
     */
    public void togglePlayback() {
        View view = this.getView();
        VideoView newVideoView = (VideoView)view.findViewById(R.id.newVideoView);
        ImageView newVideoPlay = (ImageView)view.findViewById(R.id.newVideoPlay);
        try {
            if (newVideoView.isPlaying() && newVideoView.canPause()){
                newVideoPlay.setVisibility(View.VISIBLE);
                newVideoView.pause();
                app.setMovieProgress(newVideoView.getCurrentPosition());
                app.setMovieCompleted(true);
            } else {
                newVideoPlay.setVisibility(View.GONE);
                newVideoView.start();
                app.setMovieCompleted(false);
            }
        } catch(java.lang.IllegalStateException e) {}
        catch (Exception e) {
            FileLogger.logError(null, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("thumbPath", thumbPath);
        outState.putString("videoPath", videoPath);
        outState.putBoolean("pathsLoaded", pathsLoaded);

        // Keeps the current position in AppBean so a player prepared after recreation seeks back
        // to it.
        if(this.player != null) {
            try {
                app.setMovieProgress(player.getCurrentPosition());
            } catch(IllegalStateException e) {}
            catch (Exception e) {
                FileLogger.logError(null, e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onHidden() {
        pausePlayback();
    }

    @Override
    public void onShown() {
        View view = this.getView();
        ImageView newVideoPlay = (ImageView)view.findViewById(R.id.newVideoPlay);
        VideoView newVideoView = (VideoView)view.findViewById(R.id.newVideoView);
        // Starts only when the video is not playing and the completed flag is clear, which
        // togglePlayback's pause and reaching the end both set; otherwise it shows the play
        // button.
        if (!newVideoView.isPlaying() && !app.isMovieCompleted()){
            newVideoPlay.setVisibility(View.GONE);
            newVideoView.start();
        } else {
            newVideoPlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports muted until the AppBean is set.
     */
    public boolean isMuted() {
        return(app != null)? app.isMovieMuted() : true;
    }

    /**
     * Dims the view to 0.6 alpha on press and restores 1.0 on release or cancel; other actions
     * change nothing. It always returns false so the click listener still fires.
     */
    public boolean fadeOnTouch(View view, MotionEvent event) {
        float alpha = 1.0f;
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // 当Viewが押された場合、表示を切り替える
                alpha = 0.6f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 当Viewのが押されていない場合、表示を切り替える
                alpha = 1.0f;
                break;
            default:
                return false;
        }
        view.setAlpha(alpha);
        return false;
    }

    /**
     * The mute choice is stored in the AppBean, so onPrepared applies it to players created
     * later.
     */
    public void setMuted(boolean mute, ImageView newVideoVol) {
        app.setMovieMuted(mute);
        int res;
        if(mute) {
            if(player != null)
                player.setVolume(0, 0);
            res = R.drawable.btn_vol_off;
        } else {
            if(player != null)
                player.setVolume(1, 1);
            res = R.drawable.btn_vol_on;
        }
        newVideoVol.setImageResource(res);
    }

    /**
     * Does nothing when the same non-null path is already loaded, unless a new view is given. A
     * null path always resets the fields and hides every video view.
     */
    public void loadVideo(String videoPath, String thumbPath, View view) {
        if(view != null || videoPath == null || !videoPath.equals(this.videoPath)) {
            this.thumbPath = thumbPath;
            this.videoPath = videoPath;
            // Marks the fields as the source onCreateView must use, even if drawing fails below.
            this.pathsLoaded = false;

            if(view == null) {
                view = this.getView();
            }
            // With no view yet, the lookups throw NullPointerException, which is swallowed after
            // the fields are set.
            try {
                ImageView newVideo = (ImageView) view.findViewById(R.id.newVideo);
                ImageView newVideoPlay = (ImageView) view.findViewById(R.id.newVideoPlay);
                VideoView newVideoView = (VideoView) view.findViewById(R.id.newVideoView);
                if (videoPath != null) {
                    // Without a thumbnail path, the thumbnail image keeps its previous content and
                    // visibility.
                    if (thumbPath != null) {
                        Bitmap videoBmp = BitmapFactory.decodeFile(thumbPath);
                        newVideo.setImageBitmap(videoBmp);
                        newVideo.setVisibility(View.VISIBLE);
                    }
                    // The thumbnail stays visible until onPrepared hides it.
                    newVideoView.setVideoPath(videoPath);
                    newVideoView.setVisibility(View.VISIBLE);
                } else {
                    newVideo.setVisibility(View.GONE);
                    newVideoPlay.setVisibility(View.GONE);
                    newVideoView.setVisibility(View.GONE);
                }
            } catch (NullPointerException ex) { }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.thumbPath = savedInstanceState.getString("thumbPath");
            this.videoPath = savedInstanceState.getString("videoPath");
            // A missing flag defaults to true, meaning the arguments are used.
            this.pathsLoaded = savedInstanceState.getBoolean("pathsLoaded", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_video, container, false);
        Activity activity = getActivity();
        final ImageView newVideo = (ImageView)view.findViewById(R.id.newVideo);
        final ImageView newVideoPlay = (ImageView)view.findViewById(R.id.newVideoPlay);
        final VideoView newVideoView = (VideoView)view.findViewById(R.id.newVideoView);
        final ImageView newVideoRestart = (ImageView)view.findViewById(R.id.btn_video_restart);
        final ImageView newVideoVol = (ImageView)view.findViewById(R.id.btn_video_vol);

        // Must run before any listener below fires, since they all read app.
        app = (AppBean)activity.getApplication();

        String thumbPath = getArguments().getString("thumbPath");
        String videoPath = getArguments().getString("videoPath");

        // Paths given to loadVideo, for an earlier view or before a save, take priority over the
        // arguments.
        if(!this.pathsLoaded) {
            thumbPath = this.thumbPath;
            videoPath = this.videoPath;
        }

        // Runs each time the VideoView prepares a player. It stores the player, hides the
        // thumbnail, applies the stored mute choice and icon, and seeks to the stored position. It
        // then starts unless the completed flag is set.
        newVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VideoFragment.this.player = mp;
                newVideo.setVisibility(View.GONE);
                newVideoView.setAlpha(1f);
                int resID;
                if (app.isMovieMuted()) {
                    player.setVolume(0, 0);
                    resID = R.drawable.btn_vol_off;
                } else {
                    player.setVolume(1, 1);
                    resID = R.drawable.btn_vol_on;
                }
                newVideoVol.setImageResource(resID);
                mp.seekTo(app.getMovieProgress());
                if (!app.isMovieCompleted()) {
                    newVideoPlay.setVisibility(View.GONE);
                    mp.start();
                } else {
                    // show play-button
                    newVideoPlay.setVisibility(View.VISIBLE);
                }
            }
        });

        // Rewinds and stores position 0 with the completed flag set, so a player prepared later
        // starts at the beginning but waits for the play button.
        newVideoView.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                    newVideoPlay.setVisibility(View.VISIBLE);
                    app.setMovieCompleted(true);
                    app.setMovieProgress(0);
                }

            }
        );

        // Toggles on finger lift and returns true, consuming every touch on the video view.
        newVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_UP) {
                    togglePlayback();
                }
                return true;
            }
        });

        // Listeners to play-button
        {
            newVideoPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pView) {
                    togglePlayback();
                }
            });
        }
        //Listeners to restart-button
        {
            // Restarts from 0 without changing the stored completed flag or position.
            newVideoRestart.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View pView) {
                    newVideoPlay.setVisibility(View.GONE);
                    newVideoView.seekTo(0);
                    newVideoView.start();
                }
            });
        }
        //Listeners to mute-button
        {
            newVideoVol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isMuted reads the AppBean, so the toggle follows the stored choice.
                    setMuted(!isMuted(), newVideoVol);
                }
            });
            // Returns false so the press fade does not consume the event and the click still
            // arrives.
            newVideoVol.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    fadeOnTouch(view, event);
                    return false;
                }
            });
            newVideoRestart.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    fadeOnTouch(view, event);
                    return false;
                }
            });
        }
        // Passing the inflated view makes loadVideo apply the paths even when they match the
        // fields.
        loadVideo(videoPath, thumbPath, view);
        if (savedInstanceState != null) {
            savedInstanceState.putString("thumbPath", this.thumbPath);
            savedInstanceState.putString("videoPath", this.videoPath);
        }

        return view;
    }

}
