/*
 * Asks Google Play for review details and, once they arrive, shows the in-app review prompt over
 * the given screen.
 */
package app.talritra.rockPaperScissorSimulator;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper {
    private final ReviewManager reviewManager;
    private final Context context;

    /**
     * The context must be an Activity, since the launch step casts it; any other context makes
     * that cast throw.
     */
    public InAppReviewHelper(Context context) {
        this.context = context;
        reviewManager = ReviewManagerFactory.create(context);
    }

    public void requestAndLaunchReviewFlow() {
        // Request the review flow
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // A failed request or a null result ends the flow silently, without any message.
            if (task.isSuccessful()) {
                // Review info retrieved, launch the flow
                ReviewInfo reviewInfo = task.getResult();
                if (reviewInfo != null) {
                    reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                }
            }
        });
    }
}
