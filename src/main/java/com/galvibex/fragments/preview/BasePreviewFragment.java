/*
 * Base for preview fragments: it holds a URL and a state listener, and on every resume it calls
 * loadPreview with that URL if one was set. loadPreview does nothing here, so subclasses override
 * it.
 */
package com.galvibex.fragments.preview;

import androidx.fragment.app.Fragment;

public class BasePreviewFragment extends Fragment {

    public interface OnStateChangedListener{
        public void onStateChanged(BasePreviewFragment fragment);

        public void onClicked();

        /**
         * url may be null; the subclasses shown pass null on failure and sometimes on success.
         */
        public void onPreviewLoadFinished(BasePreviewFragment fragment, String url);
    }

    OnStateChangedListener stateListener;
    String url = null;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so subclasses that should load only once must guard against repeat
        // calls themselves.
        if(url != null){
            loadPreview(url);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener stateListener) {
        this.stateListener = stateListener;
    }

    public OnStateChangedListener getOnStateChangedListener() {
        return stateListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl(){
        return url;
    }

    public void loadPreview(String url) {
    }
}
