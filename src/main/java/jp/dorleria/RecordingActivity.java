/*
 * Records a voice clip from the microphone and returns it to the calling activity as a result. The
 * record button calls startRecording or stopRecording depending on whether mRecorder is null, so
 * mRecorder also serves as the is-recording flag, and mVoiceFile holds the current clip's
 * temporary file between the two calls. Send is enabled only after a stop that kept a file.
 * Sending puts the type ordinal, title and file path in a RESULT_OK intent. Leaving by the
 * header's left button deletes the clip and keeps the RESULT_CANCELED set at creation.
 */
package jp.dorleria;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dranorel.DranoRelApp;
import jp.dranorel.FileUtils;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * Records a voice message for WallActivity: record, stop, then send returns the file (type
 * VOICE, "filePath", "title") to be sent.
 */
public class RecordingActivity extends DorleriaActivity {

    /**
     * Non-null only while a recording runs: set in startRecording, and cleared on stop, on a
     * failed start and in onDestroy.
     */
    private MediaRecorder mRecorder;
    /**
     * Temporary 3gp output of the latest recording; null when nothing was recorded yet or when the
     * last stop found no data.
     */
    private File mVoiceFile;

    private Button mBtnRecord;
    private Button mBtnSend;
    private EditText mEtTitle;
    private Chronometer mChronometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        // Set first so that any exit other than the send button reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);

        TitleHeaderView header = (TitleHeaderView) findViewById(R.id.header);
        header.setTitle(getString(R.string.msgtype_voice));
        header.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discard();
                finish();
            }
        });

        mEtTitle = (EditText) findViewById(R.id.etVoiceTitle);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);

        mBtnRecord = (Button) findViewById(R.id.btnRecord);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });

        mBtnSend = (Button) findViewById(R.id.btnSendVoice);
        // Stays disabled until stopRecording finishes with a usable file.
        mBtnSend.setEnabled(false);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending while still recording first finalizes the file. If that stop fails,
                // mVoiceFile becomes null and the check below ends the click without setting a
                // result.
                if (mRecorder != null) {
                    stopRecording();
                }
                if (mVoiceFile == null || !mVoiceFile.exists()) {
                    return;
                }
                String title = mEtTitle.getText().toString();
                Bundle bundle = new Bundle();
                // The type is sent as the enum ordinal, so the receiver must map it back using the
                // same Type order.
                bundle.putInt("type", SendMessageAsync.Type.VOICE.ordinal());
                // An empty title field is sent as an empty string rather than left out of the
                // bundle.
                bundle.putString(SendMessageAsync.ARG_TITLE, TextUtils.isEmpty(title) ? "" : title);
                bundle.putString(SendMessageAsync.ARG_FILE_PATH, mVoiceFile.getPath());
                Intent result = new Intent();
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    private void startRecording() {
        // Deletes any previous clip, so a new recording replaces the old file rather than adding
        // to it.
        discard();
        mVoiceFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "3gp");
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mVoiceFile.getPath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Any failure, from configuring the recorder through start, releases the recorder and
            // nulls it. The record button then reads as idle, and the next click starts over.
            mRecorder.release();
            mRecorder = null;
            DranoRelApp.showCustomToast(R.string.errmsg_failed_to_record_voice, Toast.LENGTH_LONG);
            return;
        }
        // Resets the elapsed-time display to zero at the moment recording has actually started.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        mBtnRecord.setText(R.string.STOP);
        // Send is disabled while recording; only stopRecording turns it back on.
        mBtnSend.setEnabled(false);
    }

    private void stopRecording() {
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when stop follows start too quickly; the clip is then dropped from state.
            mRecorder.stop();
        } catch (RuntimeException e) {
            // nothing was recorded
            mVoiceFile = null;
        }
        mRecorder.release();
        mRecorder = null;
        mChronometer.stop();
        mBtnRecord.setText(R.string.RECORD);
        // Enables send only if the stop kept a file.
        mBtnSend.setEnabled(mVoiceFile != null);
    }

    /**
     * Deletes the temporary file and forgets it; does nothing when no clip exists.
     */
    private void discard() {
        if (mVoiceFile != null) {
            mVoiceFile.delete();
            mVoiceFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the microphone if the activity goes away mid-recording; the partial file is not
        // deleted here.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        super.onDestroy();
    }
}
