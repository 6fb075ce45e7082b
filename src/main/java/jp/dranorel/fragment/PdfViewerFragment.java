/*
 * Shows a PDF that is downloaded from a network URL given as the fragment argument. newInstance
 * stores the identifier, and onCreateView binds the PDFView and passes the identifier to
 * initViews. initViews derives a file name from the URL and downloads the file into the inner
 * cache directory in the background. When the download succeeds, the callback asks the media
 * scanner to index the file and renders it through showPdfFile. An identifier that is not a
 * network URL, or whose name does not end in ".pdf", is only logged.
 */
package jp.dranorel.fragment;

import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import jp.alrinor.ui.BaseFragment;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.melrinor.MelriNorUtils;

public class PdfViewerFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the identifier and onCreateView reads it back.
     */
    private static final String EXTRA_IDENTIFIER = "identifier";

    private PDFView mPdfView;

    public static PdfViewerFragment newInstance(String identifier) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_IDENTIFIER, identifier);
        fragment.setArguments(args);
        return fragment;
    }

    public PdfViewerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pdfview, container, false);

        // mPdfView must be assigned before initViews runs, because the download callback later
        // renders into it.
        mPdfView = (PDFView)rootView.findViewById(R.id.pdfViewer);
        initViews(getArguments().getString(EXTRA_IDENTIFIER));

        rootView.setFocusableInTouchMode(true);
        return rootView;
    }

    private void initViews(String identifier) {
        // The URL stays empty for any identifier that is not a network URL. That makes the check
        // below fail, so a local path is logged rather than shown.
        String urlIdentifier = "";
        String pdfFileName = identifier;
        if (URLUtil.isNetworkUrl(identifier)) {
            urlIdentifier = identifier;
            pdfFileName = URLUtil.guessFileName(identifier, null, null);
        }

        // The suffix test is case-sensitive, so a name such as "GUIDE.PDF" is rejected and only
        // logged.
        if (pdfFileName != null && pdfFileName.endsWith(".pdf") && !TextUtils.isEmpty(urlIdentifier)) {
            final File pdfFile = new File(FileUtils.getInnerCacheDir(), pdfFileName);
            MelriNorUtils.downloadFileAsync(urlIdentifier, pdfFile.getAbsolutePath(), new ResultListener<Boolean>() {
                @Override
                public void onResultsSucceded(Boolean result) {
                    if (result) {
                        // The download can finish after the fragment has left its activity or lost
                        // its view. Returning here keeps the callback from touching either of
                        // them.
                        if (getActivity() == null || getView() == null) {
                            return;
                        }
                        File localFile = new File(pdfFile.getAbsolutePath());
                        MediaScannerConnection.scanFile(getActivity(), new String[] { localFile.getAbsolutePath() }, null, null);

                        showPdfFile(localFile);
                    } else {
                        DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_download_file, 0);
                    }
                }

                @Override
                public void onResultsFail(Exception e) {
                    DranoRelApp.showCustomToast(R.string.rsvchk_msg_failed_to_download_file, 0);
                }
            }, getContext(), true);
        } else {
            LogUtils.put("MelriNor", "show PDF failed: inputFile isn't pdf! identifier:" + identifier + " url:" + urlIdentifier + " pdfFileName:" + pdfFileName);
        }
    }

    /**
     * Renders the file with vertical page scrolling, starting at the first page, with no password,
     * no scroll handle and no annotations.
     */
    private void showPdfFile(File file) {
        mPdfView.fromFile(file)
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .password(null)
                .scrollHandle(null)
                .load();
    }

 }
