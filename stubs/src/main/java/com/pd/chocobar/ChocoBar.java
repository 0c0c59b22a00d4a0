// Stand-in for the ChocoBar library, written for this app: builds a material Snackbar on the
// activity's content view, optionally with a red, orange or green background and white text.
package com.pd.chocobar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;

public class ChocoBar {

    private ChocoBar() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Activity activity;
        private String text;
        private int duration;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /** Passed straight to Snackbar.make, so 0 means Snackbar.LENGTH_LONG. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Snackbar red() {
            return coloured(Color.parseColor("#D32F2F"));
        }

        public Snackbar orange() {
            return coloured(Color.parseColor("#F57C00"));
        }

        public Snackbar green() {
            return coloured(Color.parseColor("#388E3C"));
        }

        /** A snackbar with the default look. */
        public Snackbar build() {
            return Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
        }

        private Snackbar coloured(int color) {
            Snackbar snackbar = build();
            View view = snackbar.getView();
            // A themed tint would recolour the plain background, so it is cleared first.
            view.setBackgroundTintList(null);
            view.setBackgroundColor(color);
            snackbar.setTextColor(Color.WHITE);
            return snackbar;
        }
    }
}
