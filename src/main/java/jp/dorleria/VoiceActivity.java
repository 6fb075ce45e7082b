/*
 * Downloads a voice message's audio and plays it with play, pause and stop controls. onCreate
 * shows the sender's name and avatar and uses the message body as the title. It then downloads the
 * message's voice file id into a fixed file, and the controls are enabled only when that download
 * succeeds. playOrPause creates and prepares a MediaPlayer on first use, and afterwards switches
 * between pause and start. stopPlaying releases the player, so the next play starts from the
 * beginning. The player is paused in onStop and released in onDestroy.
 */
package jp.dorleria;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Plays a voice message (extra "message") after downloading it; shows who sent it (nameOfUser,
 * idOfUser for the avatar).
 */
public class VoiceActivity extends DorleriaActivity {

    private Message mMessage;
    /**
     * Created on demand by playOrPause and released by stopPlaying, so null means stopped, as
     * opposed to paused.
     */
    private MediaPlayer mPlayer;
    /**
     * Always the same file name in the download directory, so each download overwrites the
     * previous one.
     */
    private File mVoiceFile;

    private ImageView mIvPlayPause;
    private ImageView mIvStop;
    private TextView mTvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);

        mMessage = (Message) getIntent().getSerializableExtra("message");

        TitleHeaderView header = (TitleHeaderView) findViewById(R.id.header);
        header.setTitle(getString(R.string.msgtype_voice));
        header.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvName = (TextView) findViewById(R.id.tvNameOfUser);
        tvName.setText(getIntent().getStringExtra("nameOfUser"));
        TextView tvTitle = (TextView) findViewById(R.id.tvVoiceTitle);
        tvTitle.setText(mMessage != null ? mMessage.getBody() : null);
        mTvStatus = (TextView) findViewById(R.id.tvVoiceStatus);

        final ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        CouchDB.findAvatarByIdAsync(mAccType, getIntent().getStringExtra("idOfUser"), new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String result) {
                DorleriaUtils.displayImage(mAccType, result, ivAvatar, "_small", R.drawable.user_stub, false);
            }

            @Override
            public void onResultsFail() {
            }
        }, this, false);

        mIvPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
        // Both controls stay disabled until the download callback enables them. When there is no
        // voice file id they are never enabled, so mVoiceFile is non-null whenever playOrPause
        // runs.
        mIvPlayPause.setEnabled(false);
        mIvPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
        mIvStop = (ImageView) findViewById(R.id.ivStopSound);
        mIvStop.setEnabled(false);
        mIvStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
            }
        });

        // Without a message or a voice file id nothing can be downloaded; the screen stays open
        // with its controls disabled.
        if (mMessage == null || mMessage.getVoiceFileId() == null) {
            DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_voice, Toast.LENGTH_LONG);
            return;
        }
        mVoiceFile = new File(DorleriaUtils.getDownloadDirectory(mAccType), "voice_download.3gp");
        // The File passed to the callback is not used; playback reads mVoiceFile, the target given
        // here.
        CouchDB.downloadFileAsync(mAccType, mMessage.getVoiceFileId(), mVoiceFile, new ResultListener<File>() {
            @Override
            public void onResultsSucceded(File result) {
                mIvPlayPause.setEnabled(true);
                mIvStop.setEnabled(true);
                mTvStatus.setText(R.string.voice_ready);
            }

            @Override
            public void onResultsFail() {
                DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_voice, Toast.LENGTH_LONG);
            }
        }, this, true);
    }

    private void playOrPause() {
        // When playing, pauses and keeps the player and its position so the next call resumes.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mIvPlayPause.setImageResource(R.drawable.play_btn);
            mTvStatus.setText(R.string.voice_paused);
            return;
        }
        // On first play or after a stop, a new player is prepared from the downloaded file;
        // prepare blocks until ready.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mVoiceFile.getPath());
                mPlayer.prepare();
            } catch (IOException e) {
                DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_voice, Toast.LENGTH_LONG);
                mPlayer.release();
                mPlayer = null;
                return;
            }
            // The end of playback goes through stopPlaying, which releases the player so the next
            // play starts from the beginning.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
        }
        // Reached both for a new player and for a paused one; in the paused case, start resumes
        // from the paused position.
        mPlayer.start();
        mIvPlayPause.setImageResource(R.drawable.pause_btn);
        mTvStatus.setText(R.string.voice_playing);
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            // Release rather than stop, so no stopped player remains; the next play builds a new
            // one.
            mPlayer.release();
            mPlayer = null;
        }
        mIvPlayPause.setImageResource(R.drawable.play_btn);
        mTvStatus.setText(R.string.voice_ready);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only pauses; the player is kept so that play can resume later.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player if the screen closes while it still holds one.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
