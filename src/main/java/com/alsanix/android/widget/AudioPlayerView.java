/*
 * A compound view that plays one audio file, with a play/pause button, a seek bar, and labels for
 * elapsed and total time. A MediaPlayer is created at inflation. setAudioFile or prepare load the
 * file into it. The button pauses, resumes or reloads playback, and the seek bar pauses playback
 * while it is dragged and restarts it from the dropped position. A Handler reposts a runnable that
 * refreshes the bar every half second. On detach or a load error, the real player is released and
 * replaced by the shared nullMediaPlayer instance.
 */
package com.alsanix.android.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.activity.TourActivity;
import com.alsanix.android.app537.R;

import java.io.IOException;

public class AudioPlayerView extends LinearLayout implements TourActivity.OnTourStopChangeListener {
    
    /**
     * Delay in milliseconds between seek bar refreshes while the audio plays.
     */
    private static final int UPDATE_FREQUENCY = 500;
    
    private ViewHolder mViewHolder;
    
    /**
     * A single instance shared by all views; terminate puts it in player once the real player is
     * released.
     */
    private static MediaPlayer nullMediaPlayer = new NullMediaPlayer();
    private MediaPlayer       player           = nullMediaPlayer;
    /**
     * True once prepare has loaded currentFile; finishPlaying clears it, so the next click loads
     * the file again from the start.
     */
    private boolean           isPrepared       = false;
    /**
     * Set while the user drags the seek bar. It suspends the periodic refresh and makes progress
     * changes count as a seek.
     */
    private boolean           isMovingSeekBar   = false;
    private String            currentFile      = "";
    
    private final Handler handler = new Handler();
    /**
     * Reposted every UPDATE_FREQUENCY ms through updatePosition, which keeps the seek bar moving
     * while playing. It does nothing while the user drags the seek bar; play() starts it again.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        public void run() {
            if (!isMovingSeekBar) updatePosition(player.getCurrentPosition());
        }
    };    

    public AudioPlayerView(Context context) {
        super(context);
        initView();
    }
    
    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    private void initView() {
    	
        mViewHolder = new ViewHolder();
               
        LayoutInflater.from(getContext()).inflate(R.layout.audio_player, this, true);

        mViewHolder.audioPlayPause      = (ImageButton)findViewById(R.id.audio_play_pause);
        mViewHolder.audioCurrentPosition= (TextView)findViewById(R.id.audio_current_position);
        mViewHolder.audioLength         = (TextView)findViewById(R.id.audio_length);
        mViewHolder.audioPosition       = (SeekBar)findViewById(R.id.audio_seekbar);

        // Replaces the nullMediaPlayer default, so the listeners below are bound to the real
        // player.
        player = new MediaPlayer();
        player.setOnCompletionListener(onCompletion);
        player.setOnErrorListener(onError);
        player.setOnSeekCompleteListener(onSeekCompletion);

        mViewHolder.audioPosition.setOnSeekBarChangeListener(seekBarChanged);
        mViewHolder.audioPlayPause.setOnClickListener(onButtonClick);

    }
    
    private void quarantineView() {
        mViewHolder.audioPlayPause.setEnabled(false);
        mViewHolder.audioPosition.setEnabled(false);
    }	
    
    /**
     * The IllegalStateException that stopping an unprepared player can throw is swallowed here, so
     * the controls still get disabled.
     */
    private void quarantine() {
        try {
            terminate();
        } catch (IllegalStateException e) { }
        
        quarantineView();
    }

    /**
     * Sets the data source without a reset and leaves isPrepared false, so the first click still
     * goes through prepare, which resets the player and loads the file again.
     */
    public void setAudioFile(String file) {
        
        currentFile = file;

        try {
            player.setDataSource(currentFile);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            
            quarantine();
        }

        mViewHolder.audioPosition.setMax(player.getDuration());
        mViewHolder.audioLength.setText(formatTime(player.getDuration()));

    }
    
    /**
     * force rewinds the seek bar to zero; the seek bar's drop handler passes false so that the
     * position the user chose survives the reload.
     */
    private void prepare(boolean force) {
        if (force) mViewHolder.audioPosition.setProgress(0);
        
        player.reset();
        try {
            player.setDataSource(currentFile);
            player.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            
            quarantine();
        } catch (IllegalStateException e) {
            e.printStackTrace();

            quarantine();            
        } catch (IOException e) {
            e.printStackTrace();

            quarantine();
        }
        mViewHolder.audioPosition.setMax(player.getDuration());
        mViewHolder.audioLength.setText(formatTime(player.getDuration()));
        isPrepared = true;
    }

    private void prepareAndPlay() {
        prepare(true);
        play();
    }
    
    /**
     * Runs when playback completes. It resets the display to 00:00 and clears isPrepared, because
     * the player it resets must be loaded again before it can play.
     */
    private void finishPlaying() {
        player.stop();
        player.reset();
        mViewHolder.audioPlayPause.setImageResource(R.drawable.play);
        handler.removeCallbacks(updatePositionRunnable);
        mViewHolder.audioPosition.setProgress(0);
        mViewHolder.audioCurrentPosition.setText(formatTime(0));
        isPrepared = false;
    }
    
    private void play() {
        play(player.getCurrentPosition());
    }
    
    /**
     * Seeks first, and the seek completion listener also calls start. updatePosition then shows
     * the position and begins the periodic refresh.
     */
    private void play(int start) {
        mViewHolder.audioPlayPause.setImageResource(R.drawable.pause);
        player.seekTo(start);
        player.start();
        updatePosition(player.getCurrentPosition());        
    }
    
    private void pause() {
        handler.removeCallbacks(updatePositionRunnable);
        player.pause();
        mViewHolder.audioPlayPause.setImageResource(R.drawable.play);
    }
    
    /**
     * Removes pending refreshes before release, then swaps in nullMediaPlayer so that later
     * listener or handler calls never touch the released player.
     */
    private void terminate() {
        handler.removeCallbacks(updatePositionRunnable);
        player.stop();
        player.reset();
        player.release();
        player = nullMediaPlayer;
    }
      
    private OnClickListener onButtonClick = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Three cases: a playing player pauses, a loaded one resumes from its current
            // position, and an unloaded one reloads from the start and plays.
            if (player.isPlaying()) pause();
            else if (isPrepared) play();
            else prepareAndPlay();
        }
    };
    
    private MediaPlayer.OnSeekCompleteListener onSeekCompletion = new MediaPlayer.OnSeekCompleteListener() {
        
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mp.start();
            mViewHolder.audioPlayPause.setImageResource(R.drawable.pause);
        }
    };
    private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            finishPlaying();
        }
    };
    private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
        
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leaves the error unhandled, so the player then calls the completion
            // listener, and finishPlaying resets the display.
            return false;
        }
    };
    
    private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        
        // The last position dragged to, in milliseconds, because the bar's max is set to the
        // duration.
        private int sought = 0;
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isMovingSeekBar = false;
            // A player left unloaded by finishPlaying is reloaded without rewinding the bar, then
            // started at the dropped position; a drop at 30000 plays from 00:30.
            if (!isPrepared) prepare(false);
            if (!player.isPlaying()) {
                play(sought);
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isMovingSeekBar = true;
            if (player.isPlaying()) pause();
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(isMovingSeekBar){
                sought = progress;
                updatePosition(progress);
            }
        }
    };

    /**
     * Releases the player when the view leaves the window, so playback and handler callbacks do
     * not outlive the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        terminate();
    }

    /**
     * Each call cancels the pending refresh before posting a new one, so at most one runnable is
     * queued however often this runs.
     */
    private void updatePosition(int newPosition) {
        handler.removeCallbacks(updatePositionRunnable);

        mViewHolder.audioPosition.setProgress(newPosition);

        mViewHolder.audioCurrentPosition.setText(formatTime(newPosition));
        
        handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }
    
    /**
     * Moving to another tour stop pauses playback but keeps the loaded file and its position.
     */
    @Override
    public void tourStopChange(int newStopPosition) {
        if (player.isPlaying())
            pause();
    }

    /**
     * Shows minutes and seconds within the hour and drops whole hours: 3,725,000 ms, which is 1 h
     * 2 min 5 s, formats as 02:05.
     */
    private static String formatTime(long millis) {
        StringBuffer output = new StringBuffer();

        int minutes = (int)((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int)(((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        output.append(String.format("%02d", minutes))
            .append(":")
            .append(String.format("%02d", seconds));

        return output.toString();
    }    
    
    private class ViewHolder {

        ImageButton audioPlayPause;
        TextView audioCurrentPosition;
        TextView audioLength;
        SeekBar audioPosition;

    }    

}
