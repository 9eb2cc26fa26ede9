/*
 * Shows bundled HTML pages from the app's assets in a WebView, with back, forward and reload
 * buttons and a loading overlay that follows each page load. Links ending in ".pdf" are caught
 * before the WebView follows them. The named file is copied out of the gangpack asset folder into
 * the cache by PDFHelper while a blocking progress dialog is shown. It is then handed to another
 * app through an intent. Copy errors and intent failures are both reported through the same alert
 * dialog.
 */
package uk.co.ixravio.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.PDFHelper;

public class GangPackBrowser extends Fragment {

    private WebView wvBrowser;
    private ImageButton ibBack,ibForward,ibReload;
    private FrameLayout flLoading;
    /**
     * Held in a field so the asynchronous copy callbacks can dismiss the same dialog that was
     * shown when the link was tapped; each PDF tap replaces it with a new instance.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_browser, container, false);

        wvBrowser = view.findViewById(R.id.wvBrowser);
        ibBack = view.findViewById(R.id.ibBack);
        ibForward = view.findViewById(R.id.ibForward);
        ibReload = view.findViewById(R.id.ibReload);
        flLoading =  view.findViewById(R.id.flLoading);

        // The start page comes from the same gangpack asset folder that PDF paths are resolved
        // against below.
        wvBrowser.loadUrl("file:///android_asset/gangpack/gang.html");
        wvBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The overlay covers the whole load and reload is hidden meanwhile; onPageFinished
                // reverses both, so reload is offered only between loads.
                flLoading.setVisibility(View.VISIBLE);
                ibReload.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                flLoading.setVisibility(View.GONE);
                ibReload.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is on the raw URL text and is case-sensitive, so "a.PDF" or
                // "a.pdf?x=1" is left to the WebView.
                if (url.endsWith(".pdf")) {
                    String filePath = "gangpack/"+Uri.parse(url).getLastPathSegment();

                    //Show a dialog to let user know something is happening
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait, preparing file...");
                    // Not cancelable, so the user cannot leave it before the copy finishes; only
                    // the two callbacks below dismiss it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    PDFHelper.copyAssetToCache(getActivity(), filePath, new PDFHelper.OnAssetCopiedCallback() {
                        @Override
                        public void onAssetError(String errorMessage) {
                            //Hide progress and show the error
                            progressDialog.dismiss();
                            showErrorDialog(errorMessage);
                        }

                        @Override
                        public void onAssetCopied(final File pdfFile) {
                            //Hide the dialog
                            progressDialog.dismiss();

                            //Try and open the file with an intent
                            try{
                                // Any exception thrown while starting the viewer is reported with
                                // the same fixed message, whatever its cause.
                                PDFHelper.loadFileThroughIntent(getActivity(), pdfFile);
                            }catch(Exception e){
                                e.printStackTrace();
                                showErrorDialog("No application can open this type of file.");
                            }
                        }
                    });
                    // Returning true marks the URL as handled, so the WebView does not try to open
                    // the PDF itself.
                    return true;
                }
                // Any other link keeps the default behaviour and loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvBrowser.goBack();
            }
        });

        ibForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvBrowser.goForward();
            }
        });

        ibReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvBrowser.reload();
            }
        });

        return view;
    }

    /**
     * Shown through the child fragment manager with tag "_ALERT". It is used for both the copy
     * error path and the no-viewer path.
     */
    private void showErrorDialog(String errorMessage){
        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setTitle("Error");
        dialog.setMessage(errorMessage);
        dialog.show(getChildFragmentManager(),"_ALERT");
    }
}
