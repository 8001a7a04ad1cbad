// Stand-in for Google Mobile Ads' AdRequest (an ad service, not served): the builder takes the
// calls the app makes and builds an empty request.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }

    }

}
