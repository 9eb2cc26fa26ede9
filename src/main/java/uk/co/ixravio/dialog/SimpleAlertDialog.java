/*
 * Shows a title, a message and up to two buttons in a custom layout, with optional click and
 * dismiss callbacks. Values arrive through the setters, usually from Builder.build(), and
 * onCreateView copies them onto the views. Each button runs its listener if one is set and
 * otherwise just dismisses. The negative button is hidden when it has neither text nor listener.
 * onDismiss forwards each close to the dismiss callback.
 */
package uk.co.ixravio.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

/**
 * Alert dialog configured through setters or the Builder. Text and listeners are held in fields
 * and applied only when the view is created, so they must be set before the dialog is shown. The
 * texts are kept in the saved state; the listeners are not.
 */
public class SimpleAlertDialog extends DialogFragment {
    
    private TextView tvTitle, tvMessage;
    private Button btnPositive, btnNegative;
    private View v;
    
    /**
     * A null text leaves the layout's own text in place.
     */
    private String title = null, message = null, positive = null, negative = null;
    private DialogInterface.OnClickListener positiveListener = null, negativeListener = null;
    
    /**
     * Called from onDismiss on each close, whether by button, cancel or dismiss().
     */
    private OnDismissListener onDismissListener = null;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        // A dialog recreated by the system (after a rotation) gets back its texts. Listeners can't
        // be kept in the saved state, so its buttons then just close it.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            positive = savedInstanceState.getString("positive");
            negative = savedInstanceState.getString("negative");
        }
    
        v = inflater.inflate(R.layout.dialog_alert, container, false);
    
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        btnPositive = (Button) v.findViewById(R.id.btnPositive);
        btnNegative = (Button) v.findViewById(R.id.btnNegative);
    
        if (title != null) {
            tvTitle.setText(title);
        }
    
        if (message != null) {
            tvMessage.setText(message);
        }
    
        if (positive != null) {
            btnPositive.setText(positive);
        }
    
        if (negative != null) {
            btnNegative.setText(negative);
        }
    
        // The listener gets the dialog and 0. The dialog is not dismissed here, so a listener that
        // wants it closed must dismiss it itself.
        if (positiveListener != null) {
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positiveListener.onClick(getDialog(), 0);
                }
            });
        } else {
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    
        if (negativeListener != null) {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes 1 as the which argument so one listener can tell the negative button
                    // from the positive one.
                    negativeListener.onClick(getDialog(), 1);
                }
            });
        } else {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        
        // With text but no listener, the button still shows and just dismisses. With a listener
        // but no text, it shows the layout's default text.
        if (negative == null && negativeListener == null) {
            btnNegative.setVisibility(View.GONE);
        }
    
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null texts are saved as null too, so after restore they again leave the layout defaults.
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("positive", positive);
        outState.putString("negative", negative);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    
        if (onDismissListener == null) return;
    
        // Exceptions from the callback are caught and printed, so they can't escape after
        // super.onDismiss has already closed the dialog.
        try {
            onDismissListener.onDismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is followed by onDismiss, which calls the listener once for both.
        super.onCancel(dialog);
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setPositive(String positive) {
        this.positive = positive;
    }
    
    public void setNegative(String negative) {
        this.negative = negative;
    }
    
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
    
    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }
    
    public OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }
    
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
    
    /**
     * Collects the settings and applies them all to a new SimpleAlertDialog in build(). Nothing is
     * shown until the caller shows the result.
     */
    public static class Builder {
        
        private Context context;
        private String title, message, positive, negative;
        
        /**
         * Defaults to true, so the back button and outside touches cancel the dialog unless this
         * is turned off.
         */
        private boolean cancelable = true;
        
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        
        private OnDismissListener onDismissListener;
        
        public Builder(Context c) {
            this.context = c;
        }
        
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        /**
         * Text and listener are set together; a null listener keeps the plain dismiss behaviour.
         */
        public Builder setPositiveButton(String positive, DialogInterface.OnClickListener positiveListener) {
            this.positive = positive;
            this.positiveListener = positiveListener;
            return this;
        }
        
        /**
         * A null text together with a null listener hides the negative button.
         */
        public Builder setNegativeButton(String negative, DialogInterface.OnClickListener negativeListener) {
            this.negative = negative;
            this.negativeListener = negativeListener;
            return this;
        }
        
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    
        public Builder setDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }
        
        public SimpleAlertDialog build() {
            SimpleAlertDialog dialog = new SimpleAlertDialog();
            
            // Must be applied before the fragment creates its dialog, so it is set here rather
            // than later.
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MaterialDialogTheme);
            
            dialog.setTitle(title);
            dialog.setMessage(message);
            
            dialog.setPositive(positive);
            dialog.setPositiveListener(positiveListener);
            
            dialog.setNegative(negative);
            dialog.setNegativeListener(negativeListener);
            
            // DialogFragment.setCancelable, which controls cancelling by the back button and by
            // outside touches.
            dialog.setCancelable(cancelable);
    
            dialog.setOnDismissListener(onDismissListener);
            
            return dialog;
        }
    }
    
    /**
     * Callback with no arguments, run after the dialog closes for any reason.
     */
    public static abstract class OnDismissListener {
        public abstract void onDismiss();
    }

}
