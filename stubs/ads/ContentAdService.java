package ads;

import android.content.Context;
import android.view.View;

/**
 * Stands in for the content-ad service that AdManager asks for ads. It shows no ad: every request
 * is answered at once with "no ad", so the screens' ad slot stays empty.
 */
public final class ContentAdService {
    /** How the service answers a request. */
    public interface Listener {
        void onAdLoaded(View ad);

        void onNoAd();
    }

    private ContentAdService() {
    }

    public static void requestContentAd(Context context, Listener listener) {
        listener.onNoAd();
    }

    /** Would drop the ads held for reuse, so the next request asks anew; none are held. */
    public static void refresh() {
    }
}
